/*
 * Stand-in for the Nios II debugger natives of the JTAG library (pgm_gdb): the C shim forwards the natives of
 * Nios2Debug and Breakpoint that the plug-in calls here; the processor model is the board's OciNode.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.board.Board;
import com.torrazo.board.OciNode;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class OciNatives {
	private static final int ADI_INVALID = -99;
	private static final int ADI_FAULT = -2;
	private static final int ADI_BAD_JTAG_CHAIN = -9;

	private static final Map<Nios2Debug, Session> sessions = Collections.synchronizedMap(new WeakHashMap<Nios2Debug, Session>());

	/** One open debugger: the processor it was opened on and whether setup() has attached it yet. */
	private static final class Session {
		final OciNode node;
		volatile boolean attached;

		Session(OciNode node) {
			this.node = node;
		}
	}

	private OciNatives() {
	}

	private static Session session(Nios2Debug self) {
		Session session = sessions.get(self);
		if (session == null)
			throw new IllegalStateException("Nios II debug session is closed");
		return session;
	}

	private static OciNode opened(Nios2Debug self) {
		return session(self).node;
	}

	/** The processor of a session set up for target accesses. */
	private static OciNode target(Nios2Debug self) throws Nios2DebugException {
		Session session = sessions.get(self);
		if (session == null || !session.attached)
			throw new Nios2DebugException(ADI_INVALID);
		return session.node;
	}

	static Nios2Debug Nios2Debug_open(String chain, int device, int instance, boolean debug) throws Nios2DebugException {
		OciNode node = Board.get().node(chain, device - 1, OciNode.class, instance);
		if (node == null)
			throw new Nios2DebugException(ADI_BAD_JTAG_CHAIN);
		Nios2Debug oci = new Nios2Debug();
		sessions.put(oci, new Session(node));
		return oci;
	}

	static void Nios2Debug_setup(Nios2Debug self) throws Nios2DebugException {
		Session session = sessions.get(self);
		if (session == null)
			throw new Nios2DebugException(ADI_INVALID);
		session.attached = true;
	}

	static void Nios2Debug_enterDebugMode(Nios2Debug self) throws Nios2DebugException {
		target(self).enterDebugMode();
	}

	static void Nios2Debug_leaveDebugMode(Nios2Debug self) throws Nios2DebugException {
		target(self).leaveDebugMode();
	}

	static boolean Nios2Debug_inDebugMode(Nios2Debug self) {
		return opened(self).inDebugMode();
	}

	static void Nios2Debug_resetAndEnterDebugMode(Nios2Debug self) throws Nios2DebugException {
		target(self).resetAndEnterDebugMode();
	}

	static int Nios2Debug__getStopReason(Nios2Debug self) {
		return opened(self).getStopReason();
	}

	static void Nios2Debug_singleStep(Nios2Debug self, boolean increment) throws Nios2DebugException {
		target(self).singleStep();
	}

	static int Nios2Debug_getRegisterID(Nios2Debug self, long group, long index) {
		return index == 0 ? opened(self).registerId(group) : 0;
	}

	/** Puts the register's value at data[offset..] in target (little-endian) order, sizeBits wide. */
	static void Nios2Debug_readRegisterDirect(Nios2Debug self, int id, ByteBuffer data, int offset, int size)
			throws Nios2DebugException {
		int value = target(self).readRegister(id);
		for (int i = 0; i < (size + 7) / 8; i++)
			data.put(offset + i, i < 4 ? (byte) (value >>> (8 * i)) : 0);
	}

	static void Nios2Debug_writeRegisterDirect(Nios2Debug self, int id, ByteBuffer data, int offset, int size)
			throws Nios2DebugException {
		int value = 0;
		for (int i = 0; i < Math.min(4, (size + 7) / 8); i++)
			value |= (data.get(offset + i) & 0xFF) << (8 * i);
		target(self).writeRegister(id, value);
	}

	/** n &gt; 0: n bytes; n &lt; 0: one access of -n bytes. Writes at data[offset..], the position stays. The address is
	 * an unsigned 32-bit one (callers pass sign-extended ints). */
	static int Nios2Debug_readMemoryDirect(Nios2Debug self, long address, ByteBuffer data, int offset, int n)
			throws Nios2DebugException {
		int length = length(address & 0xFFFFFFFFL, n);
		byte[] read = target(self).readMemory(address & 0xFFFFFFFFL, length);
		for (int i = 0; i < length; i++)
			data.put(offset + i, read[i]);
		return length;
	}

	static void Nios2Debug_writeMemoryDirect(Nios2Debug self, long address, ByteBuffer data, int offset, int n)
			throws Nios2DebugException {
		int length = length(address & 0xFFFFFFFFL, n);
		byte[] write = new byte[length];
		for (int i = 0; i < length; i++)
			write[i] = data.get(offset + i);
		target(self).writeMemory(address & 0xFFFFFFFFL, write);
	}

	private static int length(long address, int n) throws Nios2DebugException {
		int length = Math.abs(n);
		boolean single = n < 0 && (length == 1 || length == 2 || length == 4);
		if ((n < 0 && !single) || length > 4096 || address + length > 0x100000000L)
			throw new Nios2DebugException(ADI_INVALID);
		if (single && address % length != 0)
			throw new Nios2DebugException(ADI_FAULT);
		return length;
	}

	static int Nios2Debug_enableBreakpoint(Nios2Debug self, long bp, boolean hardware) {
		return opened(self).enableBreakpoint(bp, hardware);
	}

	static int Nios2Debug_findBreakpoint(Nios2Debug self, long bp) {
		return opened(self).findBreakpoint(bp);
	}

	static boolean Nios2Debug_disableBreakpoint(Nios2Debug self, int id) {
		return opened(self).disableBreakpoint(id);
	}

	static void Nios2Debug_close(Nios2Debug self) {
		Session session = sessions.remove(self);
		if (session != null)
			session.node.release(self);
	}

	static void Nios2Debug_setMonitorDebug(Nios2Debug self, boolean debug) {
		opened(self).setMonitorDebug(debug);
	}

	static boolean Nios2Debug_lock(Nios2Debug self) {
		return opened(self).lock(self);
	}

	static void Nios2Debug_unlock(Nios2Debug self) {
		opened(self).unlock(self);
	}

	static long Nios2Debug_getResetAddress(Nios2Debug self) {
		opened(self);
		return OciNode.RESET_ADDRESS;
	}

	static long Nios2Debug_getExceptionAddress(Nios2Debug self) {
		opened(self);
		return OciNode.EXCEPTION_ADDRESS;
	}

	static boolean Nios2Debug_getBigEndian(Nios2Debug self) {
		opened(self);
		return false;
	}

	static int Nios2Debug_getDCacheSize(Nios2Debug self) {
		opened(self);
		return 0;
	}

	static int Nios2Debug_getICacheSize(Nios2Debug self) {
		opened(self);
		return 0;
	}

	static int Nios2Debug_getHWBreakCount(Nios2Debug self) {
		opened(self);
		return OciNode.HW_BREAK_COUNT;
	}

	static int Nios2Debug_getHWWatchCount(Nios2Debug self) {
		opened(self);
		return OciNode.HW_WATCH_COUNT;
	}

	static long Breakpoint_ctor(Breakpoint self, int type, long address, int count) {
		return OciNode.createBreakpoint(type, address);
	}

	static void Breakpoint_dtor(Breakpoint self, long bp) {
		OciNode.destroyBreakpoint(bp);
	}
}
