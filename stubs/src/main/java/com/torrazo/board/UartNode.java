/*
 * Stand-in for the JTAG UART (altera_avalon_jtag_uart) of the board's FPGA design and for the program on the board
 * that uses it: the two FIFOs the JTAG UART natives (jtag_atlantic) read and write. The program echoes what it
 * receives, as a terminal program does, and prints what the Nios II program announces (OciNode). On the JTAG level
 * the node shows a 1-bit bypass register.
 */
package com.torrazo.board;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Host-to-board and board-to-host FIFOs of 64 bytes each. The program on the board reads the host-to-board FIFO and
 * writes back every byte; its output goes to the board-to-host FIFO as fast as the host empties it, and the program
 * reads no more while 64 bytes of its output are still waiting.
 */
public class UartNode extends SldNode {
	public static final int FIFO_DEPTH = 64;

	private static final int MFR = 110, TYPE = 128, VERSION = 1;

	private final ArrayDeque<Byte> toBoard = new ArrayDeque<Byte>();
	private final ArrayDeque<Byte> toHost = new ArrayDeque<Byte>();
	private final ArrayDeque<Byte> output = new ArrayDeque<Byte>();

	public UartNode(int instance) {
		super(instance, MFR, TYPE, VERSION, 1);
	}

	/** Host side: puts up to len bytes into the host-to-board FIFO; returns how many it took. */
	public synchronized int write(byte[] b, int off, int len) {
		int n = Math.min(len, FIFO_DEPTH - toBoard.size());
		for (int i = 0; i < n; i++)
			toBoard.add(b[off + i]);
		runProgram();
		return n;
	}

	/** Host side: takes up to len bytes from the board-to-host FIFO; returns how many, 0 when it is empty. */
	public synchronized int read(byte[] b, int off, int len) {
		int n = Math.min(len, toHost.size());
		for (int i = 0; i < n; i++)
			b[off + i] = toHost.poll();
		runProgram();
		return n;
	}

	/** Host side: the bytes waiting in the board-to-host FIFO. */
	public synchronized int available() {
		return toHost.size();
	}

	/** Board side: the program prints text. */
	public synchronized void print(String text) {
		for (byte b : text.getBytes(StandardCharsets.US_ASCII))
			output.add(b);
		runProgram();
	}

	private void runProgram() {
		flush();
		while (!toBoard.isEmpty() && output.size() < FIFO_DEPTH) {
			output.add(toBoard.poll());
			flush();
		}
	}

	private void flush() {
		while (!output.isEmpty() && toHost.size() < FIFO_DEPTH)
			toHost.add(output.poll());
	}
}
