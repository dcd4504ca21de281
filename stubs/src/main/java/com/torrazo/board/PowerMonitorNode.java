/*
 * Stand-in for the board's power-monitor node: the virtual JTAG node (sld_virtual_jtag, manufacturer 110, type 8,
 * instance 124) of the MAX II/V system controller's design that selects a rail and samples its current.
 *
 * Protocol (the host side is obdetix.ObdetixView); 3-bit VIR, DR bits LSB first:
 *   VIR 4  MAX version:    16-bit DR, TDO = the MAX design version (0x0110, the one the MAX V registers report).
 *   VIR 5  rail select:     8-bit DR, TDI bits 0-2 = the rail index 0..7; TDO reads 0.
 *   VIR 6  current sample: 16-bit DR, TDO = a new sample of the selected rail's current, in mA (unsigned).
 * Any other VIR selects nothing and its DR reads 0.
 * A rail draws its own current with a ripple of a tenth of it that moves from one sample to the next.
 */
package com.torrazo.board;

public final class PowerMonitorNode extends SldNode {
	public static final int INSTANCE = 124;
	public static final int MAX_VERSION = 0x0110;
	/** Mean current of each rail in mA, in the order of the host's rail list. */
	private static final int[] RAIL_MA = { 60, 140, 95, 230, 420, 180, 75, 310 };

	private int rail;
	private int samples;

	public PowerMonitorNode() {
		super(INSTANCE, 110, 8, 1, 3);
	}

	@Override
	public synchronized byte[] scanDr(byte[] tdi, int bits) {
		int value = 0;
		switch (captureVir()) {
		case 4:
			value = MAX_VERSION;
			break;
		case 5:
			if (bits >= 3)
				rail = tdi[0] & 7;
			break;
		case 6:
			value = sample();
			break;
		}
		if (bits < 16)
			value &= (1 << bits) - 1;
		byte[] tdo = new byte[(bits + 7) / 8];
		for (int i = 0; i < Math.min(tdo.length, 2); i++)
			tdo[i] = (byte) (value >>> (8 * i));
		return tdo;
	}

	private int sample() {
		samples++;
		int mean = RAIL_MA[rail];
		return mean + (int) Math.round(mean / 10.0 * Math.sin(samples * 0.7));
	}
}
