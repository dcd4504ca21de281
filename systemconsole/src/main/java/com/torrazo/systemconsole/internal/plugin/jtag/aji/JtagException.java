/*
 * Maps numeric JTAG error codes onto AjiError constants and wraps them in a ChannelException that
 * carries the constant. For constants marked as expecting a blocker, it also keeps a string naming
 * the blocker. A static table built from every constant lets create turn a raw code into a
 * JtagException, or into a plain Exception when the code is not listed. getMessage appends the
 * constant name and any blocker to the base message, and toString returns that same text.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.services.ChannelException;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class JtagException extends ChannelException {

	/** Serial version UID */
	private static final long serialVersionUID = -2322886653561624780L;

	public enum AjiError {
		NO_ERROR(0), FAILURE(1), TIMEOUT(2),

		UNKNOWN_HARDWARE(32), INVALID_CHAIN_ID(33), LOCKED(34), NOT_LOCKED(35),
		CHAIN_IN_USE(36, true), NO_DEVICES(37), CHAIN_NOT_CONFIGURED(38),
		BAD_TAP_POSITION(39), DEVICE_DOESNT_MATCH(40),

		IR_LENGTH_ERROR(41), DEVICE_NOT_CONFIGURED(42), CHAINS_CLAIMED(43, true), INVALID_OPEN_ID(
				44), INVALID_PARAMETER(45), BAD_TAP_STATE(46), TOO_MANY_DEVICES(
				47), IR_MULTIPLE(48), BAD_SEQUENCE(49), INSTRUCTION_CLAIMED(50), MODE_NOT_AVAILABLE(
				51),

		FILE_ERROR(80), NET_DOWN(81), SERVER_ERROR(82), NO_MEMORY(83), BAD_PORT(
				84), PORT_IN_USE(85), BAD_HARDWARE(86), BAD_JTAG_CHAIN(87), SERVER_ACTIVE(
				88), NOT_PERMITTED(89), HARDWARE_DISABLED(90),

		UNIMPLEMENTED(126), INTERNAL_ERROR(127),

		NO_HUBS(256), TOO_MANY_HUBS(257), NO_MATCHING_NODES(258), TOO_MANY_MATCHING_NODES(
				259);

		final int code;
		/**
		 * Only CHAIN_IN_USE and CHAINS_CLAIMED set this true; for every other constant the blocker
		 * string is dropped.
		 */
		final boolean expectBlocker;

		AjiError(int code) {
			this(code, false);
		}

		AjiError(int code, boolean expectBlocker) {
			this.code = code;
			this.expectBlocker = expectBlocker;
		}

	}

	/**
	 * Filled once in the static block below, keyed by code; the codes are distinct, so no entry
	 * overwrites another.
	 */
	static Map<Integer, AjiError> errorMap = new HashMap<Integer, AjiError>();
	static {
		for (AjiError error : AjiError.values()) {
			errorMap.put(error.code, error);
		}
	}

	private static Exception create(String message, int code, String blocker) {
		AjiError ec = errorMap.get(code);
		if (ec != null)
			return new JtagException(message, ec, blocker);

		// A code missing from the table, e.g. 999, yields a plain Exception that carries no code
		// at all.
		return new java.lang.Exception(message);
	}

	private final AjiError code;
	private final String blocker;

	JtagException(String message, AjiError err) {
		this(message, err, null);
	}

	private JtagException(String message, AjiError err, String bl) {
		super(message);
		code = err;
		// For example, LOCKED with blocker "x" stores null, because LOCKED does not expect a
		// blocker.
		blocker = err.expectBlocker ? bl : null;
	}

	public AjiError getCode() {
		return code;
	}

	public String getBlocker() {
		return blocker;
	}

	@Override
	public String toString() {
		return getMessage();
	}

	@Override
	public String getMessage() {
		StringBuilder sb = new StringBuilder();
		// Example: message "open failed", CHAIN_IN_USE and blocker "tool" give "open failed:
		// CHAIN_IN_USE- check tool".
		sb.append(super.getMessage()).append(": ").append(code.toString());
		if (blocker != null)
			sb.append("- check ").append(blocker);
		return sb.toString();
	}

}
