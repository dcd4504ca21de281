package com.torrazo.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.systemconsole.internal.plugin.jtag.oci.Nios2DebugException;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class OciNodeTest {
	private static final int PC = 32 + 1;

	/** Step, breakpoints (hardware limit, stop ahead of pc), and no register access while running. */
	@Test(expected = Nios2DebugException.class)
	public void stopReasons() throws Exception {
		OciNode cpu = new OciNode(7);
		cpu.setMonitorDebug(true);
		cpu.resetAndEnterDebugMode();
		assertEquals(OciNode.STOP_USER, cpu.getStopReason());
		cpu.writeRegister(PC, 0x200000);
		cpu.singleStep();
		assertEquals(OciNode.STOP_SINGLESTEP, cpu.getStopReason());
		assertEquals(0x200004, cpu.readRegister(PC));

		int behind = cpu.enableBreakpoint(OciNode.createBreakpoint(1, 0x200000), true);
		long ahead = OciNode.createBreakpoint(1, 0x200010);
		assertTrue(cpu.enableBreakpoint(ahead, true) > 0);
		assertEquals(0, cpu.enableBreakpoint(OciNode.createBreakpoint(1, 0x200020), true));
		assertTrue(cpu.enableBreakpoint(OciNode.createBreakpoint(1, 0x200020), false) > 0);
		assertTrue(cpu.disableBreakpoint(behind));

		cpu.leaveDebugMode();
		assertEquals(OciNode.STOP_BREAK, cpu.getStopReason());
		assertEquals(0x200010, cpu.readRegister(PC));
		cpu.leaveDebugMode();
		assertEquals(0x200020, cpu.readRegister(PC));
		assertTrue(cpu.disableBreakpoint(cpu.findBreakpoint(ahead)));
		assertEquals(0, cpu.findBreakpoint(ahead));

		cpu.leaveDebugMode();
		assertEquals(OciNode.RUNNING, cpu.getStopReason());
		cpu.readRegister(PC);
	}

	/** Running a loaded program announces the socket server on the JTAG UART. */
	@Test
	public void programTalksOnTheJtagUart() throws Exception {
		OciNode cpu = Board.get().node(Board.CABLE, 0, OciNode.class, 0);
		UartNode uart = Board.get().node(Board.CABLE, 0, UartNode.class, 0);
		cpu.enterDebugMode();
		BoardMemory.get().write(0x210000, new byte[] { 0x3a, 0x20, 0x01, 0x00 });
		cpu.writeRegister(PC, 0x210000);
		cpu.leaveDebugMode();
		byte[] b = new byte[1000];
		int n = 0;
		for (int got; (got = uart.read(b, n, b.length - n)) > 0;)
			n += got;
		String text = new String(b, 0, n, StandardCharsets.US_ASCII);
		assertTrue(text, text.contains("IP address : 127.0.0.1\r\n"));
		assertTrue(text, text.contains("listening on port 30"));
	}
}
