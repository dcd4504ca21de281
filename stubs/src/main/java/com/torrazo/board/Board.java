/*
 * Stand-in for the board and its JTAG server: the Cyclone IV GX development kit on one USB-Blaster of the local
 * JTAG server. It holds the chain (the Cyclone IV GX FPGA and the MAX II/V system controller, each with the SLD hub
 * and nodes of its design) and does what the native JTAG library does for the channels opened on it: claims, the
 * chain lock, checkpoints and IR/overlay/DR scans; plus the published records.
 * Settings: the system property board.phy.version (JTAG PHY version of the FPGA design, 0 or 1, default 1) and the
 * environment variable BOARD_STATE (the file quartus_pgm records programmed designs in, default
 * <java.io.tmpdir>/board-<user.name>.state).
 */
package com.torrazo.board;

import com.torrazo.systemconsole.internal.plugin.jtag.aji.JtagException.AjiError;
import com.torrazo.systemconsole.internal.plugin.jtag.phy.SimPhyNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Board {
	public static final String SERVER = "localhost";
	public static final String CABLE = "USB-Blaster [USB-0]";
	public static final int FPGA_IDCODE = 0x028040DD; // EP4CGX150
	public static final int MAX_IDCODE = 0x020A40DD; // EPM2210 / 5M2210Z
	private static final Pattern CABLE_NAME = Pattern.compile("(.+?)(?: on ([^ ]+))?(?: \\[([^\\]]+)\\])?");
	private static final long IR_CLAIM = 1L << (32 + 28);
	private static final long SHARED_CLAIM = 1L << (32 + 30);
	private static final int UNUSED_BITS = 0xF;
	private static final int PUBLISH = 1;

	private static Board board;

	private final List<Tap> chain;
	private final List<Record> records = new ArrayList<Record>();
	private final Map<Long, Channel> channels = new HashMap<Long, Channel>();
	private long nextHandle = 1;
	private Channel lockOwner;
	private int checkpoint;

	public static synchronized Board get() {
		if (board == null)
			board = new Board();
		return board;
	}

	private Board() {
		chain = Arrays.asList(
				new Tap("EP4CGX150", FPGA_IDCODE, -1, md5("c4gx_devkit_bts".getBytes(StandardCharsets.UTF_8)), new SldHub(fpgaNodes())),
				new Tap("5M2210Z", MAX_IDCODE, -1, md5("max_v_system_controller".getBytes(StandardCharsets.UTF_8)), new SldHub(maxNodes())));
	}

	/** The SLD nodes of the FPGA design, in hub order. */
	private static List<SldNode> fpgaNodes() {
		return Arrays.<SldNode>asList(new SimPhyNode(Integer.getInteger("board.phy.version", 1), 0), new OciNode(0), new UartNode(0));
	}

	/** The virtual JTAG nodes of the MAX design, in hub order. */
	private static List<SldNode> maxNodes() {
		return Arrays.<SldNode>asList(new ConfigNode(), new PowerMonitorNode());
	}

	// cables and the chain

	public String[] getCables() {
		return new String[] { CABLE };
	}

	/** The server's name of the cable, which may also be named "type on localhost [port]" or without its port. */
	public String findCable(String name) throws JtagFault {
		Matcher given = CABLE_NAME.matcher(name);
		Matcher ours = CABLE_NAME.matcher(CABLE);
		if (!given.matches() || !ours.matches() || !given.group(1).equals(ours.group(1))
				|| (given.group(2) != null && !given.group(2).equals(SERVER))
				|| (given.group(3) != null && !given.group(3).equals(ours.group(3))))
			throw new JtagFault(AjiError.INVALID_CHAIN_ID, "No cable " + name + " on the JTAG server");
		return CABLE;
	}

	/** The devices on the cable's chain, in TAP order, with the designs quartus_pgm last programmed. */
	public synchronized List<Tap> getChain(String cable) throws JtagFault {
		findCable(cable);
		loadProgrammedDesigns();
		return Collections.unmodifiableList(chain);
	}

	/** The hub info ROM of the device at the position, read through its TAP (see Tap.readHubRom). */
	public synchronized int[] readHubRom(String cable, int position) throws JtagFault {
		return tap(cable, position).readHubRom();
	}

	/** The node of that class and SLD instance on the device at the (0-based) position, or null. */
	public synchronized <T extends SldNode> T node(String cable, int position, Class<T> type, int instance) {
		try {
			SldHub hub = tap(cable, position).getHub();
			for (SldNode node : hub != null ? hub.getNodes() : new ArrayList<SldNode>())
				if (type.isInstance(node) && (node.sldId() & 0xFF) == instance)
					return type.cast(node);
		} catch (JtagFault e) {
			// no such cable or device
		}
		return null;
	}

	private Tap tap(String cable, int position) throws JtagFault {
		findCable(cable);
		if (position < 0 || position >= chain.size())
			throw new JtagFault(AjiError.BAD_TAP_POSITION, "No device at position " + (position + 1) + " of " + cable);
		return chain.get(position);
	}

	private void loadProgrammedDesigns() {
		Path file = stateFile();
		if (!Files.isRegularFile(file))
			return;
		try {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				String[] fields = line.trim().split("\\s+", 3);
				if (fields.length < 2 || !fields[0].matches("\\d{1,3}") || !fields[1].matches("[0-9a-fA-F]{32}"))
					continue;
				int position = Integer.parseInt(fields[0]) - 1;
				if (position >= 0 && position < chain.size())
					chain.get(position).setDesignHash(hex(fields[1]));
			}
		} catch (IOException e) {
			// unreadable: the devices keep the designs they have
		}
	}

	private static Path stateFile() {
		String name = System.getenv("BOARD_STATE");
		if (name != null && !name.isEmpty())
			return Paths.get(name);
		return Paths.get(System.getProperty("java.io.tmpdir"), "board-" + System.getProperty("user.name") + ".state");
	}

	private static byte[] hex(String digits) {
		byte[] data = new byte[digits.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// channels

	/**
	 * Opens a channel on the device at the (0-based) position: on its hub for nodeId 0, else on the node with that
	 * node-info word. Each claim is a claim number (-1 for all) in bits 0-31, bit 60 for an IR claim and bit 62 for
	 * a shared one; exclusive claims of the same kind and number on the same node conflict.
	 */
	public synchronized long open(String cable, int position, int nodeId, long[] claims) throws JtagFault {
		Tap tap = tap(cable, position);
		SldNode node = null;
		if (nodeId != 0) {
			if (tap.getHub() == null)
				throw new JtagFault(AjiError.NO_HUBS, "The device at position " + (position + 1) + " has no SLD hub");
			for (SldNode n : tap.getHub().getNodes())
				if (n.sldId() == nodeId)
					node = n;
			if (node == null)
				throw new JtagFault(AjiError.NO_MATCHING_NODES, String.format("No SLD node 0x%08X on the device at position %d", nodeId, position + 1));
		}
		for (Channel other : channels.values())
			if (other.tap == tap && other.node == node)
				checkClaims(claims, other.claims);
		Channel c = new Channel(nextHandle++, tap, node, claims.clone());
		channels.put(c.handle, c);
		return c.handle;
	}

	private static void checkClaims(long[] mine, long[] theirs) throws JtagFault {
		for (long a : mine)
			for (long b : theirs)
				if ((a & SHARED_CLAIM) == 0 && (b & SHARED_CLAIM) == 0 && (a & IR_CLAIM) == (b & IR_CLAIM)
						&& ((int) a == (int) b || (int) a == -1 || (int) b == -1))
					throw new JtagFault(AjiError.INSTRUCTION_CLAIMED, ((a & IR_CLAIM) != 0 ? "Instruction " : "Overlay ")
							+ (int) a + " is claimed exclusively by another channel");
	}

	/** Closes the channel, releasing its lock; stale handles are ignored. */
	public synchronized void close(long handle) {
		Channel c = channels.remove(handle);
		if (c != null && lockOwner == c) {
			lockOwner = null;
			notifyAll();
		}
	}

	public synchronized void lock(long handle, int timeoutMs) throws JtagFault {
		Channel c = channel(handle);
		long end = System.currentTimeMillis() + timeoutMs;
		while (lockOwner != null && lockOwner != c) {
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new JtagFault(AjiError.CHAIN_IN_USE, "The chain is locked by another channel");
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new JtagFault(AjiError.CHAIN_IN_USE, "Interrupted while waiting for the chain lock");
			}
		}
		lockOwner = channel(handle);
	}

	public synchronized void unlock(long handle) throws JtagFault {
		if (lockOwner != channel(handle))
			throw new JtagFault(AjiError.NOT_LOCKED, "The channel does not hold the chain lock");
		lockOwner = null;
		notifyAll();
	}

	/** The last completed checkpoint: every scan completes when it is issued. */
	public synchronized int push(long handle) throws JtagFault {
		channel(handle);
		return checkpoint;
	}

	public synchronized int getCheckpoint() {
		return checkpoint;
	}

	/** Shifts the instruction into the device's IR; returns the captured IR. */
	public synchronized int accessIr(long handle, int instruction, boolean capture) throws JtagFault {
		int captured = locked(handle).tap.scanIr(instruction);
		return capture ? captured : 0;
	}

	/** Loads the node's (or, on a hub channel, the hub's) virtual IR; returns the captured VIR. */
	public synchronized int accessOverlay(long handle, int vir, boolean capture) throws JtagFault {
		Channel c = locked(handle);
		if (c.tap.getHub() == null)
			throw new JtagFault(AjiError.NO_HUBS, "The device has no SLD hub");
		if (c.node != null && !claimed(c, vir))
			throw new JtagFault(AjiError.INVALID_PARAMETER, "Overlay " + vir + " is not claimed by the channel");
		int captured = select(c, vir);
		return capture ? captured : 0;
	}

	private static boolean claimed(Channel c, int vir) {
		for (long claim : c.claims)
			if ((claim & IR_CLAIM) == 0 && ((int) claim == -1 || (int) claim == vir))
				return true;
		return false;
	}

	/**
	 * USER1 scan of (hub address of the node << VIR bits) | vir, then back to USER0; returns the VIR the node had.
	 * The USER1 capture comes from the node the hub has selected, so another node is addressed first, keeping its VIR.
	 */
	private int select(Channel c, int vir) {
		SldHub hub = c.tap.getHub();
		if (hub.addressOf(c.node) != hub.getAddress())
			virScan(c.tap, hub.addressOf(c.node), hub.virOf(c.node));
		int captured = virScan(c.tap, hub.addressOf(c.node), vir);
		c.vir = vir;
		return captured;
	}

	private static int virScan(Tap tap, int address, int vir) {
		SldHub hub = tap.getHub();
		long value = ((long) address << hub.getVirBits()) | (vir & ((1L << hub.getVirBits()) - 1));
		tap.scanIr(Tap.USER1);
		byte[] tdo = tap.scanDr(Tap.bits(value, hub.getIrLength()), hub.getIrLength());
		tap.scanIr(Tap.USER0);
		return (int) Tap.value(tdo, hub.getVirBits());
	}

	/** One DR scan; a node channel first selects its node again if another channel selected something else. */
	private byte[] scan(Channel c, byte[] tdi, int bits) {
		if (c.node != null) {
			SldHub hub = c.tap.getHub();
			int vir = c.vir >= 0 ? c.vir : hub.virOf(c.node);
			if (!hub.isSelected(c.node, vir))
				select(c, vir);
			if (c.tap.getIr() != Tap.USER0)
				c.tap.scanIr(Tap.USER0);
		}
		return c.tap.scanDr(tdi, bits);
	}

	/**
	 * A DR scan of count bits, LSB first, repeated repeatCount times with tdi and tdo cut into equal chunks. TDI bits
	 * [wOffset, ...) come from tdi, the other TDI bits are 0; TDO bits [rOffset, ...) go to tdo, whose position
	 * advances past the bytes written. Returns the last completed checkpoint (checkpoint, if given).
	 */
	public synchronized int accessDr(long handle, int count, int flags, int wOffset, ByteBuffer tdi, int rOffset,
			ByteBuffer tdo, int repeatCount, int checkpoint) throws JtagFault {
		Channel c = locked(handle);
		if ((flags & UNUSED_BITS) == 0)
			throw new JtagFault(AjiError.UNIMPLEMENTED, "The board does not shift captured bits back into unused bits");
		if (count < 0 || wOffset < 0 || rOffset < 0 || repeatCount < 1)
			throw new JtagFault(AjiError.INVALID_PARAMETER, "Bad DR scan parameters");
		int inChunk = tdi == null ? 0 : tdi.remaining() / repeatCount;
		int outChunk = tdo == null ? 0 : tdo.remaining() / repeatCount;
		int inBits = Math.max(0, Math.min(8 * inChunk, count - wOffset));
		int outBits = Math.max(0, Math.min(8 * outChunk, count - rOffset));
		int written = 0;
		for (int r = 0; r < repeatCount; r++) {
			byte[] in = new byte[(count + 7) / 8];
			for (int k = 0; k < inBits; k++)
				Tap.setBit(in, wOffset + k, tdi.get(tdi.position() + r * inChunk + (k >> 3)) >> (k & 7) & 1);
			byte[] out = scan(c, in, count);
			for (int i = 0; i < (outBits + 7) / 8; i++) {
				int b = 0;
				for (int k = 8 * i; k < Math.min(8 * i + 8, outBits); k++)
					b |= Tap.bit(out, rOffset + k) << (k & 7);
				tdo.put(tdo.position() + r * outChunk + i, (byte) b);
			}
			written = r * outChunk + (outBits + 7) / 8;
		}
		if (tdo != null)
			tdo.position(tdo.position() + written);
		if (checkpoint != 0)
			this.checkpoint = checkpoint;
		return this.checkpoint;
	}

	/** Run-Test/Idle clocks; the board's logic needs none, so this only checks the channel holds the lock. */
	public synchronized void runTestIdle(long handle, int cycles) throws JtagFault {
		locked(handle);
	}

	/** A delay between scans; the board's logic needs none, so this only checks the channel holds the lock. */
	public synchronized void delay(long handle, int microseconds) throws JtagFault {
		locked(handle);
	}

	private Channel channel(long handle) throws JtagFault {
		Channel c = channels.get(handle);
		if (c == null)
			throw new JtagFault(AjiError.INVALID_OPEN_ID, "The channel is not open");
		return c;
	}

	private Channel locked(long handle) throws JtagFault {
		Channel c = channel(handle);
		if (lockOwner != c)
			throw new JtagFault(AjiError.NOT_LOCKED, "The channel does not hold the chain lock");
		return c;
	}

	// records

	public synchronized void publish(String token, int[] numbers, int flags, String name) throws JtagFault {
		if ((flags & PUBLISH) == 0) {
			records.removeIf(r -> r.token.equals(token) && Arrays.equals(r.numbers, numbers) && r.name.equals(name));
			return;
		}
		if (token.endsWith("@"))
			for (Record r : records)
				if (r.token.equals(token))
					throw new JtagFault(AjiError.CHAINS_CLAIMED, token + " is already published as " + r.name);
		records.add(new Record(token, numbers.clone(), flags, name));
	}

	/** The records of the server (null for the local one) whose token is one of tokens (null for all). */
	public synchronized List<Record> getRecords(String server, String[] tokens) throws JtagFault {
		if (server != null && !server.equals(SERVER))
			throw new JtagFault(AjiError.NET_DOWN, "The JTAG server " + server + " cannot be reached");
		List<Record> result = new ArrayList<Record>();
		for (Record r : records)
			if (tokens == null || Arrays.asList(tokens).contains(r.token))
				result.add(r);
		return result;
	}

	public static final class Record {
		private final String token;
		private final int[] numbers;
		private final int flags;
		private final String name;

		Record(String token, int[] numbers, int flags, String name) {
			this.token = token;
			this.numbers = numbers;
			this.flags = flags;
			this.name = name;
		}

		public String getToken() {
			return token;
		}

		public int[] getNumbers() {
			return numbers.clone();
		}

		public int getFlags() {
			return flags;
		}

		public String getName() {
			return name;
		}
	}

	private static final class Channel {
		final long handle;
		final Tap tap;
		final SldNode node;
		final long[] claims;
		int vir = -1;

		Channel(long handle, Tap tap, SldNode node, long[] claims) {
			this.handle = handle;
			this.tap = tap;
			this.node = node;
			this.claims = claims;
		}
	}
}
