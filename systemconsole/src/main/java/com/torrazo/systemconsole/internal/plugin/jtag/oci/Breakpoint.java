/*
 * Provides a break address backed by a native breakpoint object. The constructor passes the type's
 * bit value, the lower part of the address and the count to native ctor, and keeps the returned
 * handle in delegate. Nios2Debug's insert and remove calls use that handle. finalize frees the
 * handle through dtor. The hardware flag is a plain Java field that Nios2Debug reads when enabling
 * the breakpoint.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.internal.core.services.BreakAddress;

/**
 * 
 * Breakpoint for OCI
 */

@SuppressWarnings("restriction")
public class Breakpoint extends BreakAddress {
	// Breakpoint types
	public static enum TYPE {
		/**
		 * READWRITE is the union of the WRITE and READ bits, 0x10 | 0x20.
		 */
		EXECUTE(0x01), WRITE(0x10), READ(0x20), READWRITE(0x30);

		private int value;

		TYPE(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}
	}

	// Breakpoint actions
	public static enum ACTION {
		BREAK(0x1), TRIGGER(0x20), TRACE_ON(0x4), TRACE_OFF(0x8), TRACE_ME(0x10), GOTOSTATE0(
				0x10000), GOTOSTATE1(0x20000);

		private int value;

		ACTION(int v) {
			value = v;
		}

		public int getValue() {
			return value;
		}
	}

	boolean hardware;
	long delegate;

	static {
		// Touching Nios2Debug runs its static block, which loads the native libraries before ctor
		// or dtor can be called; the returned flag is ignored.
		Nios2Debug.isNativeLibraryLoaded();
	}

	/**
	 * Create a breakpoint
	 * 
	 * @param type
	 *            Breakpoint type
	 * @param addr
	 *            Breakpoint address
	 * @param count
	 *            Passed to the native breakpoint
	 */
	public Breakpoint(TYPE type, IAddress addr, int count) {
		super(addr);
		// Only the lower part of the address reaches the native breakpoint.
		delegate = ctor(type.getValue(), addr.getLowerValue(), count);
	}

	@Override
	protected void finalize() throws Throwable {
		dtor(delegate);
		// Zeroed after release so the freed handle is not kept.
		delegate = 0;
		super.finalize();
	}

	public void setHardware(boolean v) {
		hardware = v;
	}

	public boolean getHardware() {
		return hardware;
	}

	protected native long ctor(int type, long address, int count);

	protected native void dtor(long bp);
}
