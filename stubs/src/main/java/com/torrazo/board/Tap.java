/*
 * Stand-in for one device (TAP) on the board's JTAG chain: its instruction register, the IDCODE, USERCODE and
 * BYPASS data registers, and USER0/USER1 leading to the SLD hub of the design it holds.
 */
package com.torrazo.board;

public final class Tap {
	static final int IDCODE = 0x006;
	static final int USERCODE = 0x007;
	static final int USER0 = 0x00C;
	static final int USER1 = 0x00E;
	private static final int BYPASS = 0x3FF;
	private static final int IR_CAPTURE = 0x155; // IEEE 1149.1: bits [1:0] = 01
	private static final int FEATURE_POSSIBLE_HUB = 0x4;
	private static final int IR_LENGTH = 10;

	private final String name;
	private final int idcode;
	private final int usercode;
	private byte[] designHash;
	private final SldHub hub;
	private int ir = BYPASS;

	Tap(String name, int idcode, int usercode, byte[] designHash, SldHub hub) {
		this.name = name;
		this.idcode = idcode;
		this.usercode = usercode;
		this.designHash = designHash;
		this.hub = hub;
	}

	public String getName() {
		return name;
	}

	public int getIdcode() {
		return idcode;
	}

	public int getIrLength() {
		return IR_LENGTH;
	}

	public int getUsercode() {
		return usercode;
	}

	public int getFeatures() {
		return hub != null ? FEATURE_POSSIBLE_HUB : 0;
	}

	public byte[] getDesignHash() {
		return designHash.clone();
	}

	void setDesignHash(byte[] hash) {
		designHash = hash;
	}

	SldHub getHub() {
		return hub;
	}

	int getIr() {
		return ir;
	}

	/**
	 * Reads the hub info ROM the way the JTAG library enumerates a hub: USER1 with hub overlay 0 (shifted as 64
	 * zero bits), then 4-bit USER0 reads, eight per word.
	 *
	 * @return the hub info word followed by one node-info word per node, or an empty array without a hub
	 */
	public int[] readHubRom() {
		if (hub == null)
			return new int[0];
		scanIr(USER1);
		scanDr(new byte[8], 64);
		scanIr(USER0);
		int info = readWord();
		int[] words = new int[1 + ((info >>> 19) & 0xFF)];
		words[0] = info;
		for (int i = 1; i < words.length; i++)
			words[i] = readWord();
		return words;
	}

	private int readWord() {
		int word = 0;
		for (int i = 0; i < 8; i++)
			word |= (scanDr(new byte[1], 4)[0] & 0xF) << (4 * i);
		return word;
	}

	int scanIr(int instruction) {
		ir = instruction & ((1 << IR_LENGTH) - 1);
		return IR_CAPTURE;
	}

	byte[] scanDr(byte[] tdi, int bits) {
		switch (ir) {
		case USER1:
			if (hub != null)
				return hub.scanVir(tdi, bits);
			break;
		case USER0:
			if (hub != null)
				return hub.scanVdr(tdi, bits);
			break;
		case IDCODE:
			return shift(idcode & 0xFFFFFFFFL, 32, tdi, bits);
		case USERCODE:
			return shift(usercode & 0xFFFFFFFFL, 32, tdi, bits);
		default:
			break;
		}
		return shift(0, 1, tdi, bits);
	}

	/** A width-bit shift register loaded with capture, shifting LSB first; returns what comes out on TDO. */
	static byte[] shift(long capture, int width, byte[] tdi, int bits) {
		byte[] tdo = new byte[(bits + 7) / 8];
		shift(capture, width, tdi, bits, tdo);
		return tdo;
	}

	/** As shift(capture, width, tdi, bits), filling tdo; returns the register after the shift (the update value). */
	public static long shift(long capture, int width, byte[] tdi, int bits, byte[] tdo) {
		long reg = capture;
		for (int i = 0; i < bits; i++) {
			if ((reg & 1) != 0)
				tdo[i >> 3] |= 1 << (i & 7);
			reg = (reg >>> 1) | ((long) bit(tdi, i) << (width - 1));
		}
		return reg;
	}

	static int bit(byte[] data, int index) {
		return (data[index >> 3] >> (index & 7)) & 1;
	}

	static void setBit(byte[] data, int index, int value) {
		if (value != 0)
			data[index >> 3] |= 1 << (index & 7);
		else
			data[index >> 3] &= ~(1 << (index & 7));
	}

	/** The value as width LSB-first bits. */
	static byte[] bits(long value, int width) {
		byte[] data = new byte[(width + 7) / 8];
		for (int i = 0; i < width && i < 64; i++)
			setBit(data, i, (int) (value >>> i) & 1);
		return data;
	}

	/** The first bits (at most 64) of data as a number. */
	static long value(byte[] data, int bits) {
		long v = 0;
		for (int i = 0; i < bits && i < 64; i++)
			v |= (long) bit(data, i) << i;
		return v;
	}
}
