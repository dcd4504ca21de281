/*
 * Stand-in for an SLD node of the board's designs (a node behind a device's SLD hub): what the simulated hub needs
 * of the FPGA's and the MAX's virtual JTAG nodes.
 */
package com.torrazo.board;

import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;

/** A node's node-info word, its virtual IR, and a DR that is a 1-bit bypass register unless the node has more. */
public abstract class SldNode {
	private final int sldId;
	private final int irWidth;
	private int vir;

	protected SldNode(int instance, int manufacturer, int type, int version, int irWidth) {
		sldId = NodeInfo.encodeSldId(instance, manufacturer, type, version);
		this.irWidth = irWidth;
	}

	/** The node-info word, NodeInfo.encodeSldId(instance, manufacturer, type, version). */
	public int sldId() {
		return sldId;
	}

	/** Width of the node's virtual IR. */
	public int irWidth() {
		return irWidth;
	}

	/** Update-IR of the virtual IR. */
	public synchronized void setVir(int vir) {
		this.vir = vir;
	}

	/** Capture value of the virtual IR: the VIR the node last received. */
	public synchronized int captureVir() {
		return vir;
	}

	/** One DR scan under the current VIR; tdi and the returned tdo are LSB-first packed bits. */
	public byte[] scanDr(byte[] tdi, int bits) {
		return Tap.shift(0, 1, tdi, bits);
	}
}
