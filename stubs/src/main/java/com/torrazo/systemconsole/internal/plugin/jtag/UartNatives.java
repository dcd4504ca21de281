/*
 * Stand-in for the JTAG UART natives of the JTAG library (jtag_atlantic): the C shim forwards every native of UART
 * here; the FIFOs are the board's UartNode.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.board.Board;
import com.torrazo.board.UartNode;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class UartNatives {
	private static final Map<UART, UartNode> ports = Collections.synchronizedMap(new WeakHashMap<UART, UartNode>());

	private UartNatives() {
	}

	/** JtagUartService passes the cable name, the 1-based device and the SLD instance. */
	static UART UART_open(String portName, int device, int instance) {
		UartNode node = Board.get().node(portName, device - 1, UartNode.class, instance);
		if (node == null)
			throw new IllegalArgumentException("No JTAG UART " + instance + " on device " + device + " of " + portName);
		UART uart = new UART();
		ports.put(uart, node);
		return uart;
	}

	static void UART_close(UART self) {
		ports.remove(self);
	}

	/** Bytes accepted, -1 once closed. */
	static int UART_write(UART self, byte[] b, int off, int len) {
		UartNode node = ports.get(self);
		return node == null ? -1 : node.write(b, off, len);
	}

	/** Bytes read (0 when none are waiting), -1 once closed. */
	static int UART_read(UART self, byte[] b, int off, int len) {
		UartNode node = ports.get(self);
		return node == null ? -1 : node.read(b, off, len);
	}

	static int UART_available(UART self) {
		UartNode node = ports.get(self);
		return node == null ? 0 : node.available();
	}
}
