/*
 * Stand-in for the FPGA configuration node of the board's MAX II/V system controller: a virtual JTAG node
 * (manufacturer 110, type 8, instance 123) driving the FPGA's passive-serial configuration pins, as rbfOvj's
 * VJ_Downloader speaks to it.
 * VIR 7 pulls nCONFIG low: the FPGA clears its configuration and holds nSTATUS low. VIR 5 releases nCONFIG:
 * nSTATUS rises (t_STATUS is far shorter than a JTAG scan). VIR 6 changes nothing. Under VIR 4 every DR bit is a
 * DCLK with DATA0 = TDI, least significant bit of each byte first; under any other VIR a DR scan captures the
 * 1-bit nSTATUS register (0x00 or 0x01).
 * The image comes raw (an RBF, starting with its 0xFF padding) or SRLE-encoded (SRL_Encoder's format, starting
 * with 0x01): any other first byte is a bitstream error and the FPGA pulls nSTATUS low. A DR scan of only 1 bits
 * after the image is the initialisation clocks that end the configuration; more data after it shows it was data.
 */
package com.torrazo.board;

import java.io.ByteArrayOutputStream;

public final class ConfigNode extends SldNode {
	public static final int INSTANCE = 123;
	private static final int VIRTUAL_JTAG = 8;
	private static final int DATA = 4;
	private static final int RELEASE = 5;
	private static final int ASSERT = 7;
	private static final int SRLE_MARK = 0x01;
	private static final int RBF_PADDING = 0xFF;

	public enum State {
		/** nCONFIG is low. */
		RESET,
		/** nCONFIG released, no data yet. */
		WAITING,
		/** Receiving the image. */
		LOADING,
		/** Image and initialisation clocks received. */
		CONFIGURED,
		/** Bitstream error: nSTATUS is low. */
		FAILED
	}

	private State state = State.CONFIGURED;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private final ByteArrayOutputStream ones = new ByteArrayOutputStream();

	public ConfigNode() {
		super(INSTANCE, SldHub.ALTERA_MFR, VIRTUAL_JTAG, 1, 3);
	}

	@Override
	public synchronized void setVir(int vir) {
		super.setVir(vir);
		if (vir == ASSERT) {
			state = State.RESET;
			data.reset();
			ones.reset();
		} else if (vir == RELEASE && state == State.RESET) {
			state = State.WAITING;
		}
	}

	@Override
	public synchronized byte[] scanDr(byte[] tdi, int bits) {
		if (captureVir() != DATA)
			return Tap.shift(getNStatus(), 1, tdi, bits);
		if (state == State.WAITING || state == State.LOADING || state == State.CONFIGURED && data.size() > 0)
			clock(tdi, bits / 8);
		return new byte[(bits + 7) / 8];
	}

	private void clock(byte[] tdi, int bytes) {
		if (state == State.WAITING) {
			int first = bytes > 0 ? tdi[0] & 0xFF : -1;
			if (first < 0)
				return;
			if (first != SRLE_MARK && first != RBF_PADDING) {
				state = State.FAILED;
				return;
			}
			data.write(tdi, 0, bytes);
			state = State.LOADING;
			return;
		}
		boolean allOnes = bytes > 0;
		for (int i = 0; i < bytes; i++)
			allOnes &= tdi[i] == (byte) 0xFF;
		if (allOnes) {
			ones.write(tdi, 0, bytes);
			state = State.CONFIGURED;
		} else {
			data.write(ones.toByteArray(), 0, ones.size());
			ones.reset();
			data.write(tdi, 0, bytes);
			state = State.LOADING;
		}
	}

	public synchronized int getNStatus() {
		return state == State.RESET || state == State.FAILED ? 0 : 1;
	}

	public synchronized State getState() {
		return state;
	}

	/** The image received since the last nCONFIG pulse, SRLE-decoded when it was encoded; null before any. */
	public synchronized byte[] getImage() {
		if (data.size() == 0)
			return null;
		byte[] received = data.toByteArray();
		return (received[0] & 0xFF) == SRLE_MARK ? decodeSrle(received) : received;
	}

	/**
	 * Decodes SRL_Encoder's format: the 0x01 mark, then alternating segments starting with a run. A run is
	 * [value][count - 1]; a literal segment is [count + 1][count bytes]. A stream may stop inside a segment.
	 */
	static byte[] decodeSrle(byte[] srle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean run = true;
		int pos = 1;
		while (pos < srle.length) {
			if (run) {
				if (pos + 1 >= srle.length)
					break;
				int value = srle[pos++];
				for (int n = (srle[pos++] & 0xFF) + 1; n > 0; n--)
					out.write(value);
			} else {
				int n = Math.min(Math.max(0, (srle[pos++] & 0xFF) - 1), srle.length - pos);
				out.write(srle, pos, n);
				pos += n;
			}
			run = !run;
		}
		return out.toByteArray();
	}
}
