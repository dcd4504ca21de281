/*
 * Stand-in for the Nios II processor of the board's FPGA design and its on-chip instrumentation (the nios2_oci SLD
 * node): the processor state the Nios II debugger natives (pgm_gdb) work on. Its memory is BoardMemory, the same one
 * the JTAG PHY's packets-to-master bridge reaches. On the JTAG level the node shows a 1-bit bypass register.
 */
package com.torrazo.board;

import com.torrazo.systemconsole.internal.plugin.jtag.oci.Nios2DebugException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The processor model: 49 registers in GDB numbering (r0-r31, pc = 32, status, ..., mpuacc = 48), little-endian,
 * run control and execute breakpoints.
 * <ul>
 * <li>enterDebugMode stops a running processor (reason 0, user); resetAndEnterDebugMode clears the registers and stops
 * at the reset address; singleStep (only when stopped) executes one instruction, pc + 4, and stops (reason 3).</li>
 * <li>leaveDebugMode runs from pc; with the debug monitor on, the processor stops (reason 1) at the nearest enabled
 * execute breakpoint ahead of pc in its instruction stream (pc + 4k, k &gt; 0).</li>
 * <li>Running after the host has set pc to loaded code (a non-zero word) starts that program. The board's programs
 * are the socket server: it announces its IP address (system property board.ip, default 127.0.0.1) and port 30 on the
 * JTAG UART of the same instance, which echoes what the host sends.</li>
 * <li>Registers can only be accessed while stopped (Nios2DebugException -3); memory at any time.</li>
 * <li>Two hardware breakpoints, no hardware watchpoints, no caches.</li>
 * </ul>
 */
public class OciNode extends SldNode {
	public static final long RESET_ADDRESS = 0x04000000L; // flash
	public static final long EXCEPTION_ADDRESS = 0x00200020L; // SSRAM + 0x20
	public static final int HW_BREAK_COUNT = 2;
	public static final int HW_WATCH_COUNT = 0;
	public static final int OCI_VERSION = 1;

	public static final int RUNNING = -1, STOP_USER = 0, STOP_BREAK = 1, STOP_SINGLESTEP = 3;
	private static final int ADI_TARGET_RUNNING = -3, ADI_INVALID = -99;

	private static final int MFR = 110, TYPE = 0;
	private static final int REGISTERS = 49, PC = 32;
	private static final int EXECUTE = 0x01;
	private static final int PORT = 30;
	private static final int MAX_CHAIN = 8; // more devices than the board's chain has

	private static final Map<Long, Break> breakpoints = new HashMap<Long, Break>();
	private static long nextHandle = 1;

	private final int instance;
	private final int[] registers = new int[REGISTERS];
	private boolean stopped; // at power-up the processor runs from its reset address
	private int stopReason = RUNNING;
	private boolean pcSet;
	private boolean monitorDebug;
	private Object lockOwner;
	private int lockCount;
	private final Map<Integer, Break> enabled = new TreeMap<Integer, Break>();
	private int nextBreakId = 1;

	public OciNode(int instance) {
		super(instance, MFR, TYPE, OCI_VERSION, 2);
		this.instance = instance;
		registers[PC] = (int) RESET_ADDRESS;
	}

	// the debugger's lock, held by one session at a time

	public synchronized boolean lock(Object session) {
		if (lockOwner != null && lockOwner != session)
			return false;
		lockOwner = session;
		lockCount++;
		return true;
	}

	public synchronized void unlock(Object session) {
		if (lockOwner == session && --lockCount == 0)
			lockOwner = null;
	}

	/** Releases everything the session still holds. */
	public synchronized void release(Object session) {
		if (lockOwner == session) {
			lockOwner = null;
			lockCount = 0;
		}
	}

	public synchronized void setMonitorDebug(boolean on) {
		monitorDebug = on;
	}

	// run control

	public synchronized void enterDebugMode() {
		if (!stopped) {
			stopped = true;
			stopReason = STOP_USER;
		}
	}

	public synchronized void resetAndEnterDebugMode() {
		Arrays.fill(registers, 0);
		registers[PC] = (int) RESET_ADDRESS;
		pcSet = false;
		stopped = true;
		stopReason = STOP_USER;
	}

	public void leaveDebugMode() {
		long start = -1;
		synchronized (this) {
			if (!stopped)
				return;
			long pc = registers[PC] & 0xFFFFFFFFL;
			if (pcSet && word(pc) != 0)
				start = pc;
			pcSet = false;
			stopped = false;
			stopReason = RUNNING;
			long target = monitorDebug ? nextBreakpoint(pc) : -1;
			if (target >= 0) {
				registers[PC] = (int) target;
				stopped = true;
				stopReason = STOP_BREAK;
			}
		}
		if (start >= 0) {
			UartNode console = console();
			if (console != null)
				console.print(announcement());
		}
	}

	public synchronized boolean inDebugMode() {
		return stopped;
	}

	public synchronized int getStopReason() {
		return stopped ? stopReason : RUNNING;
	}

	public synchronized void singleStep() throws Nios2DebugException {
		if (!stopped)
			throw new Nios2DebugException(ADI_TARGET_RUNNING);
		registers[PC] += 4;
		stopReason = STOP_SINGLESTEP;
	}

	private long nextBreakpoint(long pc) {
		long best = -1;
		for (Break bp : enabled.values())
			if (bp.address > pc && (bp.address - pc) % 4 == 0 && (best < 0 || bp.address < best))
				best = bp.address;
		return best;
	}

	// registers

	/** The register id of a GDB register number: number + 1, or 0 for none. */
	public int registerId(long number) {
		return number >= 0 && number < REGISTERS ? (int) number + 1 : 0;
	}

	public synchronized int readRegister(int id) throws Nios2DebugException {
		return registers[register(id)];
	}

	public synchronized void writeRegister(int id, int value) throws Nios2DebugException {
		int r = register(id);
		if (r != 0)
			registers[r] = value; // r0 is always zero
		if (r == PC)
			pcSet = true;
	}

	private int register(int id) throws Nios2DebugException {
		if (id < 1 || id > REGISTERS)
			throw new Nios2DebugException(ADI_INVALID);
		if (!stopped)
			throw new Nios2DebugException(ADI_TARGET_RUNNING);
		return id - 1;
	}

	// memory

	public byte[] readMemory(long address, int length) {
		return BoardMemory.get().read(address, length);
	}

	public void writeMemory(long address, byte[] data) {
		BoardMemory.get().write(address, data);
	}

	private static int word(long address) {
		byte[] w = BoardMemory.get().read(address, 4);
		return (w[0] & 0xFF) | (w[1] & 0xFF) << 8 | (w[2] & 0xFF) << 16 | (w[3] & 0xFF) << 24;
	}

	// breakpoints: created by handle (the Breakpoint objects), then enabled by id on a processor

	public static synchronized long createBreakpoint(int type, long address) {
		long handle = nextHandle++;
		breakpoints.put(handle, new Break(type, address & 0xFFFFFFFFL));
		return handle;
	}

	public static synchronized void destroyBreakpoint(long handle) {
		breakpoints.remove(handle);
	}

	private static synchronized Break breakpoint(long handle) {
		return breakpoints.get(handle);
	}

	/** Enables the breakpoint; returns its id, or 0 when it is unknown, not an execute breakpoint or out of hardware. */
	public synchronized int enableBreakpoint(long handle, boolean hardware) {
		Break bp = breakpoint(handle);
		if (bp == null || bp.type != EXECUTE)
			return 0;
		int id = findBreakpoint(handle);
		if (id != 0)
			return id;
		int used = 0;
		for (Break e : enabled.values())
			if (e.hardware)
				used++;
		if (hardware && used >= HW_BREAK_COUNT)
			return 0;
		enabled.put(nextBreakId, new Break(handle, bp.address, hardware));
		return nextBreakId++;
	}

	public synchronized int findBreakpoint(long handle) {
		for (Map.Entry<Integer, Break> e : enabled.entrySet())
			if (e.getValue().handle == handle)
				return e.getKey();
		return 0;
	}

	public synchronized boolean disableBreakpoint(int id) {
		return enabled.remove(id) != null;
	}

	// the program's output

	/** The JTAG UART of the same instance in this processor's design. */
	private UartNode console() {
		Board board = Board.get();
		for (int position = 0; position < MAX_CHAIN; position++)
			if (board.node(Board.CABLE, position, OciNode.class, instance) == this)
				return board.node(Board.CABLE, position, UartNode.class, instance);
		return null;
	}

	private static String announcement() {
		String ip = System.getProperty("board.ip", "127.0.0.1");
		String gateway = ip.substring(0, ip.lastIndexOf('.') + 1) + "1";
		return "Simple Socket Server starting up\r\n"
				+ "Acquired IP address via DHCP client for interface: et1\r\n"
				+ "IP address : " + ip + "\r\n"
				+ "Subnet Mask: 255.255.255.0\r\n"
				+ "Gateway    : " + gateway + "\r\n"
				+ "[sss_task] Simple Socket Server listening on port " + PORT + "\r\n";
	}

	/** A breakpoint as created (type, address) or as enabled on the processor (handle, address, hardware). */
	private static final class Break {
		final int type;
		final long handle;
		final long address;
		final boolean hardware;

		Break(int type, long address) {
			this.type = type;
			this.handle = 0;
			this.address = address;
			this.hardware = false;
		}

		Break(long handle, long address, boolean hardware) {
			this.type = EXECUTE;
			this.handle = handle;
			this.address = address;
			this.hardware = hardware;
		}
	}
}
