/*
 * Stand-in for the error codes of the native JTAG library (jtag_client): a board-side failure that the AJI bridge
 * throws on as a JtagException with the same code.
 */
package com.torrazo.board;

import com.torrazo.systemconsole.internal.plugin.jtag.aji.JtagException;

public class JtagFault extends Exception {
	private static final long serialVersionUID = 1L;

	private final JtagException.AjiError error;

	JtagFault(JtagException.AjiError error, String message) {
		super(message);
		this.error = error;
	}

	public JtagException.AjiError getError() {
		return error;
	}
}
