/*
 * Processor-control service for a Nios II processor, built on the shared OciClient. It handles
 * registers, breakpoints, single stepping and entering and leaving debug mode. Opening the service
 * opens the client and rebuilds the register list, mapping each label position to a register ID
 * supplied by the client; closing the service releases the client. A JTAG freeze forces the
 * service closed. Client calls are made while holding JNILock.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegister;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.services.ProcessorService;
import com.torrazo.systemconsole.internal.plugin.jtag.JNILock;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processor service backed by the Nios II OCI debug client; most of the basic
 * support is provided by the ProcessorService superclass
 */
class OciProcessorService extends ProcessorService<Breakpoint> implements IProcessorService {
    private final OciClient oci;
    /**
     * Filled only in openService and empty before the first open; entry i corresponds to
     * registerLabels[i].
     */
    private List<IRegister> registers = new ArrayList<IRegister>();
    private Logger log = null;

    OciProcessorService(ISystemNode sldNode, ISystemNode procNode, OciClient oci) {
        super(procNode);
        IJtagDevice device = sldNode.getInterface(IJtagDevice.class);
        if (device != null) {
            IJtagDevice.FreezeListener fl = new IJtagDevice.FreezeListener() {
                @Override
                public void setFrozen(boolean frozen) {
                    if (frozen)
                        forceClose();
                }
            };

            device.addFreezeListener(fl);
        }
        this.oci = oci;
    }

    protected Logger getLogger() {
        if (log == null) {
            // The logger is looked up on the node at first use and cached afterwards.
            log = node.getInterface(Logger.class);
        }
        return log;
    }

    /**
     * IService Interface
     */
    public List<IProcessorService> getServices() {
        return Collections.<IProcessorService> singletonList(this);
    }

    /**
     * IProcessorService interface
     */
    public IMemoryService getMemoryServiceForLoading() {
        // Returns the memory service that the node publishes, rather than holding a reference to
        // it.
        return node.getInterface(IMemoryService.class);
    }

    public IRegister getProgramCounter() {
        // Only valid after openService has filled the list; before that, this index is out of
        // range.
        return registers.get(32);   // 32 is PC in the Labels mapping
    }

    public IRegister getStackPointer() {
        // Index 27 is "sp" in registerLabels.
        return registers.get(27);
    }

    public ByteOrder getByteOrder() {
        synchronized (JNILock.getInstance()) {
            return oci.getClient().getBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        }
    }


    @Override
    protected synchronized void closeService() {
        // The superclass is closed first, then this service's reference on the client is released.
        super.closeService();
        oci.close();
    }

    @Override
    protected synchronized void openService() throws Exception {
        super.openService();
        // If the client fails to open, the exception propagates before the register list is
        // cleared, so the list keeps its previous entries.
        oci.open();
        // create the register set when opening
        registers.clear();
        for (int i = 0; i < registerLabels.length; i++) {
            String lbl = registerLabels[i];
            // Each register ID comes from the client, using the label's position and 0 as
            // arguments.
            int id = oci.getClient().getRegisterID(i, 0);
            registers.add(new Register(lbl, id));
        }
    }

    /**
     * There are 49 labels: positions 0 to 31 are the general registers, with "sp" at 27, position
     * 32 is "pc", and the control registers follow.
     */
    static final String registerLabels[] = new String[]{"zero", "at", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10", "r11", "r12", "r13", "r14", "r15", "r16", "r17",
            "r18", "r19", "r20", "r21", "r22", "r23", "et", "bt", "gp", "sp", "fp", "ea", "ba", "ra", "pc", "status", "estatus", "bstatus", "ienable", "ipending", "cpuid", "ctl6",
            "exception", "pteaddr", "tlbacc", "tlbmisc", "ctl11", "badaddr", "config", "mpubase", "mpuacc"};

    /**
     * Breakpoints
     */
    @Override
    protected Breakpoint createBreak(IAddress addr, boolean hardware) {
        // Every breakpoint is an execute breakpoint of length 4; only the hardware flag varies.
        Breakpoint b = new Breakpoint(Breakpoint.TYPE.EXECUTE, addr, 4);
        b.setHardware(hardware);
        return b;
    }

    @Override
    protected void doAddBreak(Breakpoint brk) throws Exception {
        getLogger().finer(node.getName() + " adding break - " + brk.getAddress());

        synchronized (JNILock.getInstance()) {
            // A false result from the client is turned into an exception that names the address.
            if (!oci.getClient().insertBreakpoint(brk)) {
                throw new Exception("Unable to add breakpoint at address: " + brk.getAddress());
            }
        }
    }

    @Override
    protected void doRemoveBreak(Breakpoint brk) throws Exception {
        getLogger().finer(node.getName() + " removing break - " + brk.getAddress());

        // Unlike doAddBreak, this first checks for an open client, so removing a breakpoint while
        // closed does nothing.
        synchronized (JNILock.getInstance()) {
            // nothing to remove when the client is not open
            if (oci != null && oci.getClient() != null) {
                if (!oci.getClient().removeBreakpoint(brk)) {
                    throw new Exception("Unable to remove breakpoint: " + brk.getAddress());
                }
            }
        }
    }

    protected void doSingleStep() throws Exception {
        getLogger().finer(node.getName() + " single step");

        synchronized (JNILock.getInstance()) {
            oci.getClient().singleStep(false);
        }
    }

    /**
     * Watchpoints
     */
    public synchronized void addWatchpoint(IAddress address, int len, boolean hardware) throws Exception {
        // watchpoints are not supported
    }

    protected void doEnterDebugMode(boolean reset) throws Exception {
        synchronized (JNILock.getInstance()) {
            try {
                // The first attempt uses the caller's reset flag.
                oci.getClient().pauseProcessor(reset, false);
            } catch (Nios2DebugException nde) {
                // Only ADI_TARGET_BROKEN leads to a second attempt; any other error is rethrown
                // unchanged.
                if (nde.getError() == Nios2DebugException.Error.ADI_TARGET_BROKEN) {
                    // retry with a reset
                    oci.getClient().pauseProcessor(true, false);

                    // add a warning that a reset happened
                    Logger logger = node.getInterface(Logger.class);
                    // Fetches the node's Logger directly instead of the cached one returned by
                    // getLogger.
                    logger.log(Level.WARNING, "Processor was reset");
                } else {
                    throw nde;
                }
            }

            // Checked after either attempt, so a pause that returns without the processor in debug
            // mode still fails.
            if (!oci.getClient().isInDebugMode()) {
                throw new Exception("Unable to enter debug mode");
            }
        }
    }

    static final int REGNUM_MAX = 44;
    static final int RETRY_COUNT = 5;

    /**
     * A register known by its label and its client ID, read and written as 32 bits using the
     * service's current byte order.
     */
    class Register implements IRegister {
        private String label;
        private int id;

        Register(String label, int id) {
            this.label = label;
            this.id = id;
        }

        public ByteOrder getByteOrder() {
            return OciProcessorService.this.getByteOrder();
        }

        public String getName() {
            return label;
        }

        public void setValue(ByteBuffer b) throws Exception {
            synchronized (JNILock.getInstance()) {
                ensureProcessorIsStopped();
                // The client writes the register as 32 bits from the buffer; a read passes the
                // same width.
                oci.getClient().writeRegister(id, b, 32);
            }
        }

        public void getValue(ByteBuffer b) throws Exception {
            synchronized (JNILock.getInstance()) {
                ensureProcessorIsStopped();
                oci.getClient().readRegister(id, b, 32);
            }
        }

        public int sizeInBits() {
            return 32;
        }

        public int sizeInBytes() {
            return 4;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public int getDataCacheSize() {
        synchronized (JNILock.getInstance()) {
            return oci.getClient().getDCacheSize();
        }
    }

    public IAddress getExceptionAddress() {
        synchronized (JNILock.getInstance()) {
            long addr = oci.getClient().getExceptionAddress();
            // Wraps the long address from the client in an Address32.
            return new Address32(addr);
        }
    }

    public int getHardwareBreakCount() {
        synchronized (JNILock.getInstance()) {
            return oci.getClient().getHWBreakCount();
        }
    }

    public int getHardwareWatchCount() {
        synchronized (JNILock.getInstance()) {
            return oci.getClient().getHWWatchCount();
        }
    }

    public int getInstructionCacheSize() {
        synchronized (JNILock.getInstance()) {
            return oci.getClient().getICacheSize();
        }
    }

    public List<IRegister> getRegisters() {
        // Returns the live list, whose contents are replaced each time the service opens.
        return registers;
    }

    public IAddress getResetAddress() {
        synchronized (JNILock.getInstance()) {
            long addr = oci.getClient().getResetAddress();
            return new Address32(addr);
        }
    }

    public StopReason getStopReason() {
        synchronized (JNILock.getInstance()) {
            // The stop reason is queried only in debug mode; otherwise the processor is reported
            // as RUNNING.
            if (oci.getClient().isInDebugMode()) {
                return oci.getClient().getStopReason();
            } else {
                return StopReason.RUNNING;
            }
        }
    }

    public boolean inDebugMode() {
        boolean result = false;
        synchronized (JNILock.getInstance()) {
            // Checks for a null client, so this returns false while the client is closed instead
            // of failing.
            if (oci.getClient() != null) {
                result = oci.getClient().isInDebugMode();
            } else {
                result = false;
            }
        }
        return result;
    }

    protected void doLeaveDebugMode() throws Exception {
        synchronized (JNILock.getInstance()) {
            oci.getClient().startProcessor(false);
        }
    }

    public synchronized void removeWatchpoint(IAddress address) throws Exception {
        // watchpoints are not supported
    }

    void ensureProcessorIsStopped() throws Exception {
    }

}
