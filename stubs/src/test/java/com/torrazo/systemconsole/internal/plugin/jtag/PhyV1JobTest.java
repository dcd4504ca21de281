package com.torrazo.systemconsole.internal.plugin.jtag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.transaction.TransactoMasterChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;

/** J8 to J10 on a board whose FPGA design has JTAG PHY version 1 (the board's default). */
public class PhyV1JobTest {
	private static final byte[] DATA = "J8 to J10, both ways".getBytes(StandardCharsets.US_ASCII);

	/** J8: the ID header through JtagSelect's master; a Transacto master channel writes and reads memory. */
	@Test
	public void masterOverPhyV1() throws Exception {
		IMemoryService master = BoardFixture.master();
		ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
		master.open();
		try {
			master.readMemory(master.createAddress(0), header, 8);
		} finally {
			master.close();
		}
		assertEquals(BoardFixture.PRODUCT, header.getInt(0));
		assertEquals(BoardFixture.BOARD, header.getInt(4));

		IMasterChannel channel = master.getNode().getInterface(IMasterChannelFactory.class).create(null);
		assertTrue(channel instanceof TransactoMasterChannel);
		BoardFixture.writeAndRead(channel, master.createAddress(0x200300), master.createAddress(0x200400), DATA);
	}

	/** J9: bytes written to the PHY's byte stream come back from the board's loopback. */
	@Test
	public void byteStream() throws Exception {
		IByteStreamChannel channel = BoardFixture.service("phy_0", IByteStreamChannelFactory.class).create(Collections.emptyList());
		try {
			channel.getOutput().write(DATA);
			channel.getOutput().flush();
			byte[] echo = new byte[DATA.length];
			for (int n = 0; n < echo.length;)
				n += channel.getInput().read(echo, n, echo.length - n);
			assertArrayEquals(DATA, echo);
		} finally {
			channel.close();
		}
	}

	/** J10: loopback, clock sense and reset through the PHY's JTAG debug service. */
	@Test
	public void jtagDebug() throws Exception {
		BoardFixture.loopClockAndReset(BoardFixture.service("phy_0", IJTAGDebug.class), DATA, 1);
	}
}
