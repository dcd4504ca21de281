/*
 * Stand-in for the JTAG PHY SLD node of the board's FPGA designs (the altera_jtag_phy node, versions 0 and 1) and for
 * what sits behind it on the board: the Avalon-ST packets-to-master bridge (the transaction engine on BoardMemory) and
 * the byte stream, whose bytes outside packets come back to the host (loopback).
 */
package com.torrazo.systemconsole.internal.plugin.jtag.phy;

import com.torrazo.board.BoardMemory;
import com.torrazo.board.SldNode;
import com.torrazo.board.Tap;
import com.torrazo.systemconsole.internal.core.phyhelper.PacketStreamEncoder;
import com.torrazo.systemconsole.internal.transaction.TransactionOverPackets;
import com.torrazo.systemconsole.internal.transaction.TransactionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The board's side of JTAGPhy (version 0) and of JtagPhyDrAccess/JtagPhy2 (version 1).
 *
 * <pre>
 * VIR  version 0                                   version 1
 *  0   data: 4 preamble bytes, then the idle-       data: 16-bit header (scan/read/write codes), write data;
 *      encoded stream; TDO = upstream, 0x4A pad     TDO = read-length upstream bytes from byte 2 + pad
 *  1   loopback, 1 bit                              loopback, 1 bit
 *  2   debug, 3 bits: reset sample, clock sample,   debug, 3 bits, same capture
 *      clock sense; TDI bit 2 = reset request
 *  3   discovery, 1 bit: purpose                    info, 11 bits: log2 FIFO sizes, purpose
 *  4                                                control, 9 bits: offset, request debug reset
 *  5                                                management, 8 bits: reset, valid, channel, enable
 * </pre>
 *
 * Version 0 carries packets in the idle layer (0x4A idle, 0x4D escape) with TransactionOverPackets framing; version 1
 * carries them in the PacketStreamEncoder format (idles dropped, 0x7D escapes). Packets on any channel are
 * transactions (TransactionType) on BoardMemory and are answered on the same channel; bytes outside packets are sent
 * back unchanged.
 */
public class SimPhyNode extends SldNode {

	private static final int IDLE = 0x4A;
	private static final int IDLE_ESCAPE = 0x4D;
	private static final int PURPOSE_PACKETS_TO_MASTER = 0;
	private static final int LOG2_FIFO_SIZE = 12;
	private static final int MGMT_LENGTH = 8;
	private static final int CONTROL_LENGTH = 9;
	private static final int INFO_LENGTH = 11;
	private static final int DEBUG_LENGTH = 3;
	private static final int BEAT = 4;

	private final int version;

	private boolean resetRequest;
	private boolean clock;
	private int offset;
	private int loopback;
	private final boolean[] disabled = new boolean[256];

	// downstream decoder state
	private boolean idleEscape;
	private boolean inPacket;
	private boolean escape;
	private boolean channelNext;
	private boolean lastNext;
	private int channel;
	private final ByteArrayOutputStream packet = new ByteArrayOutputStream();

	// upstream: encoded bytes waiting for TDO
	private final ArrayDeque<Byte> upstream = new ArrayDeque<Byte>();
	private final OutputStream upstreamOut = new OutputStream() {
		@Override
		public void write(int b) {
			upstream.add((byte) b);
		}
	};
	private final IdleEncoder idleEncoder = new IdleEncoder(upstreamOut);
	private final PacketStreamEncoder packetEncoder = new PacketStreamEncoder(true);
	private final Map<Integer, Framer> framers = new HashMap<Integer, Framer>();

	public SimPhyNode(int version, int instance) {
		super(instance, JtagPhy2.ALTERA_MFG_ID, JtagPhy2.JTAG_PHY_ID, version, version == 0 ? 2 : 3);
		this.version = version;
	}

	@Override
	public synchronized byte[] scanDr(byte[] tdi, int bits) {
		byte[] tdo = new byte[(bits + 7) / 8];
		switch (captureVir()) {
		case JtagPhy2.DATA_MODE:
			return version == 0 ? dataV0(tdi, bits, tdo) : dataV1(tdi, bits, tdo);
		case JtagPhy2.LOOPBACK_MODE:
			loopback = (int) Tap.shift(loopback, 1, tdi, bits, tdo);
			return tdo;
		case JtagPhy2.DEBUG_MODE:
			clock = !clock;
			long debug = Tap.shift((resetRequest ? 0 : 1) | (clock ? 2 : 0) | 4, DEBUG_LENGTH, tdi, bits, tdo);
			if (version == 0)
				requestReset((debug & 4) != 0);
			return tdo;
		case JtagPhy2.INFO_MODE:
			if (version == 0)
				Tap.shift(PURPOSE_PACKETS_TO_MASTER & 1, 1, tdi, bits, tdo);
			else
				Tap.shift(LOG2_FIFO_SIZE | LOG2_FIFO_SIZE << 4 | PURPOSE_PACKETS_TO_MASTER << 8, INFO_LENGTH, tdi, bits, tdo);
			return tdo;
		case JtagPhy2.CONTROL_MODE:
			if (version == 0)
				break;
			long control = Tap.shift(offset | (resetRequest ? 0x100 : 0), CONTROL_LENGTH, tdi, bits, tdo);
			offset = (int) (control & 0xFF);
			requestReset((control & 0x100) != 0);
			return tdo;
		case JtagPhy2.MGMT_MODE:
			if (version == 0)
				break;
			long mgmt = Tap.shift(1L << (MGMT_LENGTH - 1), MGMT_LENGTH, tdi, bits, tdo);
			if (bits >= MGMT_LENGTH)
				management((int) mgmt);
			return tdo;
		}
		// any other VIR selects the 1-bit bypass register
		Tap.shift(0, 1, tdi, bits, tdo);
		return tdo;
	}

	private byte[] dataV0(byte[] tdi, int bits, byte[] tdo) {
		int n = bits / 8;
		for (int i = 4; i < n; i++)
			receive(byteAt(tdi, i));
		fill(tdo, 0, n);
		return tdo;
	}

	private byte[] dataV1(byte[] tdi, int bits, byte[] tdo) {
		int header = byteAt(tdi, 0) | byteAt(tdi, 1) << 8;
		int n = bits / 8;
		int write = Math.min(JtagPhyDrAccess.decodeWriteDataLength(header), n - 2);
		for (int i = 0; i < write; i++)
			receive(byteAt(tdi, 2 + i));
		int from = 2 + (offset + 7) / 8;
		fill(tdo, from, Math.min(n, from + JtagPhyDrAccess.decodeReadDataLength(header)));
		return tdo;
	}

	/** Puts upstream bytes into tdo[from..to), padding with idles; an escape pair is never split. */
	private void fill(byte[] tdo, int from, int to) {
		for (int i = from; i < to; i++) {
			Byte b = upstream.peek();
			if (b == null || (i == to - 1 && isEscapeLead(b)))
				tdo[i] = IDLE;
			else
				tdo[i] = upstream.poll();
		}
	}

	private boolean isEscapeLead(byte b) {
		int v = b & 0xFF;
		return v == IDLE_ESCAPE || (version != 0 && v == PacketStreamEncoder.ESCAPE);
	}

	/** One TDI byte of the data stream. */
	private void receive(int b) {
		if (version == 0) {
			if (idleEscape) {
				idleEscape = false;
				b ^= 0x20;
			} else if (b == IDLE) {
				return;
			} else if (b == IDLE_ESCAPE) {
				idleEscape = true;
				return;
			}
		} else if (b == IDLE) {
			return;
		}
		if (escape) {
			escape = false;
			b ^= 0x20;
		} else {
			switch (b) {
			case PacketStreamEncoder.ESCAPE:
				escape = true;
				return;
			case PacketStreamEncoder.SOP:
				inPacket = true;
				lastNext = false;
				packet.reset();
				return;
			case PacketStreamEncoder.EOP:
				lastNext = inPacket;
				return;
			case PacketStreamEncoder.CHANNEL:
				channelNext = true;
				return;
			default:
				break;
			}
		}
		if (channelNext) {
			channelNext = false;
			channel = b;
		} else if (inPacket) {
			packet.write(b);
			if (lastNext) {
				inPacket = false;
				lastNext = false;
				if (!disabled[channel])
					respond(channel, transact(packet.toByteArray()));
			}
		} else {
			loopBack(b);
		}
	}

	private void loopBack(int b) {
		try {
			if (version == 0)
				idleEncoder.write(b);
			else
				upstreamOut.write(b);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void respond(int channel, byte[] payload) {
		if (payload.length == 0)
			return;
		if (version == 0) {
			Framer framer = framers.get(channel);
			if (framer == null) {
				framer = new Framer(idleEncoder, channel);
				framers.put(channel, framer);
			}
			framer.send(payload);
		} else {
			ByteBuffer encoded = packetEncoder.encode(channel, ByteBuffer.wrap(payload));
			while (encoded.hasRemaining())
				upstream.add(encoded.get());
		}
	}

	/**
	 * Executes one transaction request: code, reserved, size (16 bits), address (32 bits), big-endian, then the write
	 * data. A read answers with the data, anything else with code ^ 0x80, 0, size.
	 */
	private static byte[] transact(byte[] request) {
		int code = request.length > 0 ? request[0] & 0xFF : TransactionType.NoTransaction.getTypeValue();
		TransactionType type = TransactionType.fromValue(code);
		if (request.length < 8 || type == null || type.ordinal() > TransactionType.NoTransaction.ordinal())
			return new byte[] { (byte) (code ^ 0x80), 0, 0, 0 };
		int size = (request[2] & 0xFF) << 8 | request[3] & 0xFF;
		long address = ByteBuffer.wrap(request, 4, 4).getInt() & 0xFFFFFFFFL;
		BoardMemory memory = BoardMemory.get();
		if (type.isReadTransaction()) {
			if (beats(type) == 0)
				return memory.read(address, size);
			byte[] data = new byte[size];
			for (int i = 0; i < size; i += BEAT) {
				byte[] beat = memory.read(beatAddress(type, address, i), Math.min(BEAT, size - i));
				System.arraycopy(beat, 0, data, i, beat.length);
			}
			return data;
		}
		int written = 0;
		if (type.isWriteTransaction()) {
			byte[] data = Arrays.copyOfRange(request, 8, request.length);
			if (beats(type) == 0) {
				memory.write(address, data);
			} else {
				for (int i = 0; i < data.length; i += BEAT)
					memory.write(beatAddress(type, address, i), Arrays.copyOfRange(data, i, Math.min(data.length, i + BEAT)));
			}
			written = data.length;
		}
		return new byte[] { (byte) type.getResponseValue(), 0, (byte) (written >> 8), (byte) written };
	}

	/** Beats in a wrapping line (4, 8, 16), 1 for a fixed address, 0 for a sequential burst. */
	private static int beats(TransactionType type) {
		switch (type.getTypeValue() & 0x0F) {
		case 0x05:
			return 1;
		case 0x08:
			return 4;
		case 0x09:
			return 8;
		case 0x0A:
			return 16;
		default:
			return 0;
		}
	}

	private static long beatAddress(TransactionType type, long address, int offset) {
		int line = beats(type) * BEAT;
		long base = address - address % line;
		return base + (address - base + offset) % line;
	}

	private void requestReset(boolean request) {
		if (request && !resetRequest)
			resetStream();
		resetRequest = request;
	}

	/** Management write: [7] reset, [6] valid, [5:1] channel, [0] enable. */
	private void management(int value) {
		if ((value & 1 << (MGMT_LENGTH - 1)) != 0) {
			resetStream();
			Arrays.fill(disabled, false);
		}
		if ((value & 1 << (MGMT_LENGTH - 2)) != 0)
			disabled[(value >> 1) & ((1 << (MGMT_LENGTH - 3)) - 1)] = (value & 1) == 0;
	}

	private void resetStream() {
		idleEscape = false;
		inPacket = false;
		escape = false;
		channelNext = false;
		lastNext = false;
		packet.reset();
		upstream.clear();
	}

	private static int byteAt(byte[] data, int i) {
		return i < data.length ? data[i] & 0xFF : 0;
	}

	/** The packet framing of TransactionOverPackets, sending on one channel into the idle layer. */
	private static final class Framer extends TransactionOverPackets {
		Framer(OutputStream out, int channel) {
			super(null, out, channel);
		}

		void send(byte[] payload) {
			try {
				startOfPacket();
				transmitBuffer(ByteBuffer.wrap(payload, 0, payload.length - 1));
				endOfPacket(payload[payload.length - 1]);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
