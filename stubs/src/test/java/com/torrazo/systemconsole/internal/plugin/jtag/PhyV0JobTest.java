package com.torrazo.systemconsole.internal.plugin.jtag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import com.torrazo.board.BoardMemory;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.plugin.jtag.phy.JTAGPhy;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** J7 and J10 on a board whose FPGA design has JTAG PHY version 0 (this class needs a JVM of its own). */
public class PhyV0JobTest {
	static {
		System.setProperty("board.phy.version", "0");
	}

	/** J7: JtagSelect's master writes and reads the board's memory through JTAGPhy. */
	@Test
	public void masterOverPhyV0() throws Exception {
		IMemoryService master = BoardFixture.master();
		assertNotNull(master.getNode().getInterface(JTAGPhy.class));
		byte[] data = "J7 over PHY v0".getBytes(StandardCharsets.US_ASCII);
		ByteBuffer read = ByteBuffer.allocate(data.length);
		master.open();
		try {
			master.writeMemory(master.createAddress(0x200100), ByteBuffer.wrap(data), data.length);
			assertArrayEquals(data, BoardMemory.get().read(0x200100, data.length));
			BoardMemory.get().write(0x200200, data);
			master.readMemory(master.createAddress(0x200200), read, data.length);
		} finally {
			master.close();
		}
		assertArrayEquals(data, read.array());
	}

	/** J10: loopback, clock sense and reset through JTAGDebugService while JTAGPhy polls for the open master. */
	@Test
	public void jtagDebugBesideOpenMaster() throws Exception {
		IMemoryService master = BoardFixture.master();
		master.open();
		try {
			BoardFixture.loopClockAndReset(master.getNode().getInterface(IJTAGDebug.class),
					"J10 over PHY v0".getBytes(StandardCharsets.US_ASCII), 20);
		} finally {
			master.close();
		}
	}
}
