/*
 * Stand-in for the SLD hub (sld_hub) of a design on the board: the virtual IR behind USER1 (node address and node
 * VIR), the virtual DR behind USER0, the hub info ROM that hub overlay 0 reads out in nibbles, and the 4-bit ident
 * register that hub overlay 6 writes and hub overlay 5 reads.
 */
package com.torrazo.board;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class SldHub {
	static final int ALTERA_MFR = 0x6E;
	private static final int HUB_VERSION = 1;
	private static final int HUB_INFO = 0;
	private static final int IDENT_READ = 5;
	private static final int IDENT_WRITE = 6;

	private final List<SldNode> nodes;
	private final int addressBits;
	private final int virBits;
	private final int[] nodeVir;
	private int address;
	private int hubVir;
	private int romNibble;
	private int ident;

	SldHub(List<SldNode> nodes) {
		this.nodes = new ArrayList<SldNode>(nodes);
		addressBits = 32 - Integer.numberOfLeadingZeros(nodes.size());
		int m = 3; // the hub's own overlays go up to 6
		for (SldNode n : nodes)
			m = Math.max(m, n.irWidth());
		virBits = m;
		nodeVir = new int[nodes.size()];
	}

	List<SldNode> getNodes() {
		return Collections.unmodifiableList(nodes);
	}

	int getIrLength() {
		return addressBits + virBits;
	}

	int getVirBits() {
		return virBits;
	}

	/** The selected hub address. */
	int getAddress() {
		return address;
	}

	/** The node's hub address (0 for the hub itself). */
	int addressOf(SldNode node) {
		return node == null ? 0 : nodes.indexOf(node) + 1;
	}

	/** The VIR the node (or the hub, for null) last received. */
	int virOf(SldNode node) {
		return node == null ? hubVir : nodeVir[nodes.indexOf(node)];
	}

	boolean isSelected(SldNode node, int vir) {
		return address == addressOf(node) && virOf(node) == vir;
	}

	byte[] scanVir(byte[] tdi, int bits) {
		long mask = (1L << virBits) - 1;
		long captured = address == 0 || address > nodes.size() ? hubVir : nodes.get(address - 1).captureVir() & mask;
		byte[] tdo = new byte[(bits + 7) / 8];
		long reg = Tap.shift(((long) address << virBits) | captured, getIrLength(), tdi, bits, tdo);
		select((int) (reg >>> virBits), (int) (reg & mask));
		return tdo;
	}

	private void select(int addr, int vir) {
		address = addr;
		if (addr == 0) {
			hubVir = vir;
			if (vir == HUB_INFO)
				romNibble = 0;
		} else if (addr <= nodes.size()) {
			SldNode node = nodes.get(addr - 1);
			nodeVir[addr - 1] = vir;
			node.setVir(vir & ((1 << node.irWidth()) - 1));
		}
	}

	byte[] scanVdr(byte[] tdi, int bits) {
		if (address > 0 && address <= nodes.size()) {
			byte[] tdo = nodes.get(address - 1).scanDr(tdi, bits);
			return tdo.length * 8 >= bits ? tdo : Arrays.copyOf(tdo, (bits + 7) / 8);
		}
		if (address != 0)
			return Tap.shift(0, 1, tdi, bits);
		switch (hubVir) {
		case HUB_INFO:
			return Tap.shift(romNibble(romNibble++), 4, tdi, bits);
		case IDENT_READ:
			return Tap.shift(ident, 4, tdi, bits);
		case IDENT_WRITE:
			byte[] tdo = new byte[(bits + 7) / 8];
			ident = (int) Tap.shift(ident, 4, tdi, bits, tdo) & 0xF;
			return tdo;
		default:
			return Tap.shift(0, 1, tdi, bits);
		}
	}

	/** Nibble n of the ROM: the hub info word, then each node's node-info word, least significant nibble first. */
	private int romNibble(int n) {
		int word = n / 8;
		int value;
		if (word == 0)
			value = virBits | ALTERA_MFR << 8 | nodes.size() << 19 | HUB_VERSION << 27;
		else if (word <= nodes.size())
			value = nodes.get(word - 1).sldId();
		else
			return 0;
		return (value >>> (4 * (n % 8))) & 0xF;
	}
}
