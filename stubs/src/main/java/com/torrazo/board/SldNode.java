/*
 * Stand-in for an SLD node of the board's designs (a node behind a device's SLD hub): what the simulated hub needs
 * of the FPGA's and the MAX's virtual JTAG nodes.
 */
package com.torrazo.board;

public interface SldNode {
	/** The node-info word, NodeInfo.encodeSldId(instance, manufacturer, type, version). */
	int sldId();

	/** Width of the node's virtual IR. */
	int irWidth();

	/** Update-IR of the virtual IR. */
	void setVir(int vir);

	/** Capture value of the virtual IR. */
	int captureVir();

	/** One DR scan under the current VIR; tdi and the returned tdo are LSB-first packed bits. */
	byte[] scanDr(byte[] tdi, int bits);
}
