package com.torrazo.systemconsole.internal.plugin.jtag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrazo.board.BoardMemory;
import com.torrazo.systemconsole.core.ident.IIdentChannel;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJIRecord;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** J14 to J17 through the console on the stand-in board. */
public class ServiceJobTest {
	private static final byte[] DATA = "J15 and J16".getBytes(StandardCharsets.US_ASCII);

	/** J14: the ident the host writes into the FPGA's hub comes back through the ident channel. */
	@Test
	public void identChannel() throws Exception {
		JtagDevice fpga = (JtagDevice) BoardFixture.master().getNode().getInterface(IJtagDevice.class);
		IIdentChannel ident = fpga.getIdentChannelFactory().create();
		try {
			int before = ident.readMixedIdent().get();
			ident.writeIdent(0xA).get();
			assertEquals(0xA, (int) ident.readMixedIdent().get());
			ident.writeIdent(before).get();
		} finally {
			ident.close();
		}
	}

	/** J15: the Nios II's executor master channel writes and reads the board's memory. */
	@Test
	public void executorMasterChannel() throws Exception {
		IMasterChannelFactory factory = BoardFixture.service("nios2_0", IMasterChannelFactory.class);
		assertTrue(factory instanceof ExecutorMasterChannelFactory);
		IMasterChannel channel = factory.create(null);
		BoardFixture.writeAndRead(channel, new Address32(0x200500), new Address32(0x200600), DATA);
	}

	/**
	 * J16: a LegacyMemoryService over the master node's channel factory writes and reads the board's memory, offers
	 * the channel's widest transfer for peeks and fails a peek outside its addresses.
	 */
	@Test
	public void legacyMemoryService() throws Exception {
		SystemNode node = new SystemNode("legacy");
		node.putInterface(IMasterChannelFactory.class, BoardFixture.master().getNode().getInterface(IMasterChannelFactory.class));
		IMemoryService memory = new LegacyMemoryService(node);
		ByteBuffer read = ByteBuffer.allocate(DATA.length);
		memory.open();
		try {
			memory.writeMemory(memory.createAddress(0x200700), ByteBuffer.wrap(DATA), DATA.length);
			assertArrayEquals(DATA, BoardMemory.get().read(0x200700, DATA.length));
			BoardMemory.get().write(0x200800, DATA);
			assertEquals(DATA.length, memory.readMemory(memory.createAddress(0x200800), read, DATA.length));
			assertEquals(IMemoryService.TransferSize.TRANSFER_32, memory.maximumPeekSize());
			assertThrows(Exception.class, () -> memory.peek(memory.createAddress(0x80000000L), ByteBuffer.allocate(4),
					IMemoryService.TransferSize.TRANSFER_32));
		} finally {
			memory.close();
		}
		assertArrayEquals(DATA, read.array());
	}

	/** J17: a published record is listed; a second singleton of its type is refused; unpublished, it is gone. */
	@Test
	public void records() throws Exception {
		AJIRecord record = AJIRecord.create(AJIRecord.Type.SYSTEMCONSOLE, new int[] { 1234 }, "J17 console");
		record.publish();
		try {
			assertEquals("[SYSTEMCONSOLE@.1234 = J17 console]", AJIRecord.getPublishedRecords(null).toString());
			AJIRecord.create(AJIRecord.Type.SYSTEMCONSOLE, new int[] { 1235 }, "second").publish();
			fail("a second SYSTEMCONSOLE record was published");
		} catch (AJIRecord.SingletonExistsException e) {
			assertEquals("J17 console", e.getExistingRecord().getName());
		} finally {
			assertTrue(record.tryUnpublish());
		}
		assertTrue(AJIRecord.getPublishedRecords(null).isEmpty());
	}
}
