package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torrazo.systemconsole.internal.core.phyhelper.PacketStreamEncoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SimPhyNodeTest {
	private static final byte[] DATA = { 0x4A, 0x7B, 0x4D, 1, 2, 3, 4, (byte) 0xFF };
	private static final byte[] WRITE = request(0x04, DATA), READ = request(0x14, new byte[0]);

	private static byte[] request(int code, byte[] data) {
		return ByteBuffer.allocate(8 + data.length).put((byte) code).put((byte) 0).putShort((short) 8)
				.putInt(0x200010).put(data).array();
	}

	/** Write then read in one version 0 data scan: idle layer, TransactionOverPackets framing. */
	@Test
	public void transactionsOverVersion0() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (byte[] request : new byte[][] { WRITE, READ }) {
			ByteBuffer packet = new PacketStreamEncoder(false).encode(0, ByteBuffer.wrap(request));
			new IdleEncoder(stream).write(packet.array(), 0, packet.limit());
		}
		byte[] tdi = new byte[1024];
		Arrays.fill(tdi, 4, 1024, (byte) 0x4A);
		System.arraycopy(stream.toByteArray(), 0, tdi, 5, stream.size());
		byte[] tdo = new SimPhyNode(0, 1).scanDr(tdi, 8192);
		ByteArrayOutputStream up = new ByteArrayOutputStream(); // as IdleDecoderPipe: drop idles, undo escapes
		for (int i = 0; i < tdo.length; i++)
			if (tdo[i] == 0x4D)
				up.write(tdo[++i] ^ 0x20);
			else if (tdo[i] != 0x4A)
				up.write(tdo[i]);
		check(decode(new PacketStreamEncoder(false), up.toByteArray(), 0));
	}

	/** Version 1: INFO (purpose 0), then a data scan with loose bytes (they come back), a write and a read. */
	@Test
	public void transactionsOverVersion1() throws Exception {
		SimPhyNode phy = new SimPhyNode(1, 2);
		phy.setVir(3);
		assertArrayEquals(new byte[] { (byte) 0xCC, 0 }, phy.scanDr(new byte[2], 11));
		PacketStreamEncoder encoder = new PacketStreamEncoder(true);
		int header = JtagPhyDrAccess.constructHeader(512, 512, 512);
		ByteBuffer tdi = ByteBuffer.allocate(514).put((byte) header).put((byte) (header >> 8)).put(new byte[] { 'h', 'i' });
		tdi.put(encoder.encode(0, ByteBuffer.wrap(WRITE))).put(encoder.encode(0, ByteBuffer.wrap(READ)));
		while (tdi.hasRemaining())
			tdi.put((byte) 0x4A);
		phy.setVir(0);
		byte[] tdo = phy.scanDr(tdi.array(), 514 * 8);
		assertEquals("hi", new String(tdo, 2, 2, "US-ASCII"));
		check(decode(encoder, tdo, 4));
	}

	private static void check(List<byte[]> answers) {
		assertArrayEquals(new byte[] { (byte) 0x84, 0, 0, 8 }, answers.get(0));
		assertArrayEquals(DATA, answers.get(1));
	}

	private static List<byte[]> decode(PacketStreamEncoder decoder, byte[] stream, int from) {
		final List<byte[]> packets = new ArrayList<byte[]>();
		decoder.decode(stream, from, stream.length - from, new PacketStreamEncoder.IDecodeCallbacks() {
			public int getExpectedReceiveSize(int channel) {
				return 0;
			}

			public void processResponsePacket(int channel, ByteBuffer data) {
				packets.add(Arrays.copyOfRange(data.array(), data.position(), data.limit()));
			}
		});
		return packets;
	}
}
