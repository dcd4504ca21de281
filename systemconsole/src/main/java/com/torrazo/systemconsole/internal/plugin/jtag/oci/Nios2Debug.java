package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJICable;

import java.nio.ByteBuffer;

/**
 * Java side of a native Nios2 debug handle held in delegate. It tracks user and automatic pauses
 * so that debug mode is left only when no pause remains.
 */
class Nios2Debug {
	private static boolean loaded = false;

	static boolean isNativeLibraryLoaded() {
		return loaded;
	}

	public static native Nios2Debug open(String chain, int device, int instance,
	      boolean debug) throws Nios2DebugException;

	public native void setup() throws Nios2DebugException;

	static {
		// Load failures are swallowed so class initialisation still succeeds; callers check
		// isNativeLibraryLoaded before use.
		try {
			AJICable.loadNativeLibraries();
			loaded = true;
		} catch (UnsatisfiedLinkError e) {
		} catch (Exception e) {
		}
	}

	private boolean realStop = false;
	private int autoPauses = 0;
	private boolean realPause = false;
	private long delegate; // Nios2

	/**
	 * Enter debug mode unless the processor is already paused
	 */
	void pauseProcessor(boolean reset, boolean auto) throws Nios2DebugException {
		// Debug mode is entered only for the first pause, and only if the processor is not already
		// in it. Later pauses just add to the count.
		if (!realPause && autoPauses == 0 && !inDebugMode()) {
			if (!reset) {
				this.enterDebugMode();
			} else {
				this.resetAndEnterDebugMode();
			}
		}
		if (auto) {
			this.autoPauses++;
		} else {
			this.realPause = true;
		}
	}

	/**
	 * Enter debug mode
	 */
	private native void enterDebugMode() throws Nios2DebugException;

	/**
	 * Leave debug mode once no pause remains
	 */
	void startProcessor(boolean auto) throws Nios2DebugException {
		// Each auto start must follow an auto pause to keep the count at zero when idle. A user
		// start clears realPause whatever the auto count.
		if (auto) {
			this.autoPauses--;
		} else {
			this.realPause = false;
		}
		if (!realPause && autoPauses == 0) {
			this.leaveDebugMode();
		}
	}

	/**
	 * Leave debug mode
	 */
	private native void leaveDebugMode() throws Nios2DebugException;

	/**
	 * Determine if the processor is currently paused by this service or not
	 * 
	 * @return if processor is currently paused or not
	 */
	boolean isInDebugMode() {
		if (!inDebugMode()) {
			return false;
		}
		// A stop for any other reason, such as a breakpoint, counts as a real pause, so a later
		// auto start will not resume the processor.
		if (this.getStopReason() != IProcessorService.StopReason.STOP_USER) {
			this.realPause = true;
		}

		return this.realPause;
	}

	private native boolean inDebugMode();

	/**
	 * Reset the processor and enter debug mode
	 */
	private native void resetAndEnterDebugMode() throws Nios2DebugException;

	public IProcessorService.StopReason getStopReason() {
		int reason = _getStopReason();
		// Native codes -1 to 5 map to stop reasons; any other code yields null.
		switch (reason) {
		case -1:
			return IProcessorService.StopReason.RUNNING;
		case 0:
			return IProcessorService.StopReason.STOP_USER;
		case 1:
			return IProcessorService.StopReason.STOP_BREAK;
		case 2:
			return IProcessorService.StopReason.STOP_WATCH;
		case 3:
			return IProcessorService.StopReason.STOP_SINGLESTEP;
		case 4:
			return IProcessorService.StopReason.STOP_INTERCEPT;
		case 5:
			return IProcessorService.StopReason.STOP_FINISHED;
		}
		return null;
	}

	private native int _getStopReason();

	public native void singleStep(boolean increment) throws Nios2DebugException;

	public native int getRegisterID(long group, long index);

	public void readRegister(int id, ByteBuffer data, int bits)
	      throws Nios2DebugException {
		// Rounds bits up to bytes; 12 bits needs 2 bytes of remaining space.
		int bytes = (bits + 7) / 8;
		if (bytes > data.remaining())
			throw new IllegalArgumentException();

		// A direct buffer is passed at its current position; any other buffer goes through a
		// direct bounce buffer. In both paths data's position is left unchanged.
		if (data.isDirect()) {
			readRegisterDirect(id, data, data.position(), bits);
		} else {
			ByteBuffer bounce = ByteBuffer.allocateDirect(bytes);
			readRegisterDirect(id, bounce, 0, bits);
			int pos = data.position();
			data.put(bounce);
			data.position(pos);
		}
	}

	private native void readRegisterDirect(int id, ByteBuffer data, int offset,
	      int size) throws Nios2DebugException;

	public void writeRegister(int id, ByteBuffer data, int bits)
	      throws Nios2DebugException {
		int bytes = (bits + 7) / 8;
		if (bytes > data.remaining())
			throw new IllegalArgumentException();

		if (data.isDirect()) {
			writeRegisterDirect(id, data, data.position(), bits);
		} else {
			ByteBuffer bounce = ByteBuffer.allocateDirect(bytes);
			int pos = data.position();
			int limit = data.limit();
			// The limit is narrowed so put copies exactly bytes; position and limit are then
			// restored.
			data.limit(pos + bytes);
			bounce.put(data);
			data.position(pos);
			data.limit(limit);
			bounce.flip();

			writeRegisterDirect(id, bounce, 0, bits);
		}
	}

	private native void writeRegisterDirect(int id, ByteBuffer data, int offset,
	      int size) throws Nios2DebugException;

	/**
	 * Initialize cache of a processor if needed
	 */
	public native void initCPUCache() throws Nios2DebugException;

	/**
	 * Read memory
	 * 
	 * @param address
	 *            - The address of the memory to read
	 * @param data
	 *            - The buffer where the read data goes
	 * @param n
	 *            - The size in bytes to read
	 */
	public int readMemory(long address, ByteBuffer data, int n)
	      throws Nios2DebugException {
		// Only the magnitude of n is checked against the buffer, while n itself, sign included,
		// goes to the native call.
		int size = Math.abs(n);
		if (size > data.remaining())
			throw new IllegalArgumentException();

		if (data.isDirect())
			return readMemoryDirect(address, data, data.position(), n);

		ByteBuffer bounce = ByteBuffer.allocateDirect(size);
		int t = readMemoryDirect(address, bounce, 0, n);
		int pos = data.position();
		data.put(bounce);
		data.position(pos);
		return t;
	}

	private native int readMemoryDirect(long address, ByteBuffer data,
	      int offset, int n) throws Nios2DebugException;

	/**
	 * Write memory
	 * 
	 * @param address
	 *            - The address of the memory to write
	 * @param data
	 *            - The buffer with the data to write
	 * @param n
	 *            - The size in bytes to write
	 */
	public void writeMemory(long address, ByteBuffer data, int n)
	      throws Nios2DebugException {
		int size = Math.abs(n);
		if (size > data.remaining())
			throw new IllegalArgumentException();

		if (data.isDirect())
			writeMemoryDirect(address, data, data.position(), n);
		else {
			ByteBuffer bounce = ByteBuffer.allocateDirect(size);
			int pos = data.position();
			int limit = data.limit();
			data.limit(pos + size);
			bounce.put(data);
			data.position(pos);
			data.limit(limit);
			bounce.flip();

			writeMemoryDirect(address, bounce, 0, n);
		}
	}

	private native void writeMemoryDirect(long address, ByteBuffer data,
	      int offset, int n) throws Nios2DebugException;

	/**
	 * Read memory
	 * 
	 * @param address
	 *            - The address of the memory to read
	 * @param data
	 *            - The buffer where the read data goes
	 * @param n
	 *            - The size in bytes to read
	 */
	public void readMemoryCached(long address, ByteBuffer data, int n)
	      throws Nios2DebugException {
		// Unlike readMemory, n is used as given. A negative n passes the check, and in the
		// non-direct path allocateDirect then throws IllegalArgumentException.
		if (n > data.remaining())
			throw new IllegalArgumentException();

		if (data.isDirect())
			readMemoryCachedDirect(address, data, data.position(), n);
		else {
			ByteBuffer bounce = ByteBuffer.allocateDirect(n);
			readMemoryCachedDirect(address, bounce, 0, n);
			int pos = data.position();
			data.put(bounce);
			data.position(pos);
		}
	}

	private native void readMemoryCachedDirect(long address, ByteBuffer data,
	      int offset, int n) throws Nios2DebugException;

	public boolean insertBreakpoint(Breakpoint bp) {
		// The native call returns 0 when the breakpoint could not be set.
		int id = enableBreakpoint(bp.delegate, bp.getHardware());

		return id != 0;
	}

	public boolean removeBreakpoint(Breakpoint bp) {
		int id = findBreakpoint(bp.delegate);
		if (id != 0)
			return disableBreakpoint(id);

		return false;
	}

	private native int enableBreakpoint(long bp, boolean hardware);

	private native int findBreakpoint(long bp);

	private native boolean disableBreakpoint(int id);

	/**
	 * Close an instance of Nios2 processor
	 */
	public native void close();

	public native void setMonitorDebug(boolean debug);

	public native String getInfoChain();

	public native int getInfoDevice();

	public native int getInfoInstance();

	public native boolean lock();

	public native void unlock();

	public native int getVersion();

	public native long getResetAddress();

	public native long getExceptionAddress();

	public native boolean getBigEndian();

	public native int getLog2DWidth();

	public native int getDCacheSize();

	public native int getICacheSize();

	public native int getHWBreakCount();

	public native int getHWWatchCount();

	public native int getPMCount();

	public native int getPMWidth();
}
