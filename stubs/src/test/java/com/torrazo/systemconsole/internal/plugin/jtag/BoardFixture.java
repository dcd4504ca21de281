package com.torrazo.systemconsole.internal.plugin.jtag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.board.Board;
import com.torrazo.board.BoardMemory;
import com.torrazo.jtagselect.JtagSelect;
import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMemoryService;

import java.nio.ByteBuffer;

/** The stand-in board as the board tools reach it: JtagSelect's master and the console tree around it. */
final class BoardFixture {
	static final int PRODUCT = 0xA916;
	static final int BOARD = 0x43354758;
	private static IMemoryService master;

	private BoardFixture() {
	}

	/**
	 * The master of the FPGA that JtagSelect finds by the board's ID header, closed again: the PHY carries either
	 * the master's packets or a byte stream.
	 */
	static synchronized IMemoryService master() throws Exception {
		if (master == null) {
			master = new JtagSelect().searchAVMM3(String.format("0x%08X", Board.FPGA_IDCODE), PRODUCT, BOARD);
			master.close();
		}
		return master;
	}

	/**
	 * Writes data through the channel at writeAt and finds it in the board's memory, then puts it into the board's
	 * memory at readAt and reads it back through the channel; closes the channel.
	 */
	static void writeAndRead(IMasterChannel channel, IAddress writeAt, IAddress readAt, byte[] data) throws Exception {
		try {
			channel.writeMemory(writeAt, ByteBuffer.wrap(data)).get();
			assertArrayEquals(data, BoardMemory.get().read(writeAt.getLowerValue(), data.length));
			BoardMemory.get().write(readAt.getLowerValue(), data);
			ByteBuffer read = channel.readMemory(readAt, data.length).get();
			byte[] got = new byte[read.remaining()];
			read.get(got);
			assertArrayEquals(data, got);
		} finally {
			channel.close();
		}
	}

	/**
	 * Opens the JTAG debug service; times over, loops data back and finds the clock running and reset released;
	 * then pulses the reset and finds it released again; closes the service.
	 */
	static void loopClockAndReset(IJTAGDebug debug, byte[] data, int times) throws Exception {
		debug.open();
		try {
			for (int i = 0; i < times; i++) {
				ByteBuffer loop = debug.loop(ByteBuffer.wrap(data));
				byte[] got = new byte[loop.remaining()];
				loop.get(got);
				assertArrayEquals(data, got);
				assertTrue(debug.isClockRunning());
				assertEquals(1, debug.sampleReset());
			}
			debug.resetSystem();
			assertEquals(1, debug.sampleReset());
		} finally {
			debug.close();
		}
	}

	/** The interface of the console node with that name. */
	static <T> T service(String name, Class<T> type) throws Exception {
		ISystemNode node = find(master().getNode().getInterface(ISystemFilesystem.class).getRoot(), name);
		if (node == null)
			throw new AssertionError("No node " + name);
		return node.getInterface(type);
	}

	private static ISystemNode find(ISystemNode node, String name) {
		ISystemNode found = name.equals(node.getName()) ? node : null;
		for (ISystemNode child : node.getChildren())
			found = found != null ? found : find(child, name);
		return found;
	}
}
