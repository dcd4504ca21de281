/*
 * Keeps the list of breakpoints set during one open session, so that closing removes them from the
 * target, and routes run control to subclass hooks. Opening, closing and every public operation
 * synchronize on the service, so the list and the hook calls made here are not used by two threads
 * at once.
 */
package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IChannelService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.internal.core.ChannelService;

import java.util.ArrayList;
import java.util.List;

/**
 * Run control and breakpoints of a processor. The operations need the service open; the
 * breakpoints set while it is open are removed when it closes.
 */
public abstract class ProcessorService<B extends BreakAddress> extends ChannelService implements IProcessorService {
    /**
     * Holds the breakpoints the target accepted in this session. An entry is added only after
     * doAddBreak succeeds and dropped only after doRemoveBreak succeeds.
     */
    private final List<B> breaks = new ArrayList<B>();

    protected ProcessorService(ISystemNode node) {
        super(node);
    }

    protected synchronized void openService() throws Exception {
        breaks.clear();
    }

    /**
     * A failed removal is swallowed so that each remaining breakpoint still gets its attempt. The
     * list ends empty either way.
     */
    protected synchronized void closeService() {
        for (B b : breaks) {
            try {
                doRemoveBreak(b);
            } catch (Exception e) {
                // the target is going away; nothing else to undo
            }
        }
        breaks.clear();
    }

    protected abstract B createBreak(IAddress address, boolean hardware);
    protected abstract void doAddBreak(B brk) throws Exception;
    protected abstract void doRemoveBreak(B brk) throws Exception;
    protected abstract void doSingleStep() throws Exception;
    protected abstract void doEnterDebugMode(boolean reset) throws Exception;
    protected abstract void doLeaveDebugMode() throws Exception;

    public Class<? extends IChannelService> getFlavor() {
        return IProcessorService.class;
    }

    /** Stops the processor (enters debug mode). */
    public synchronized void stop() throws Exception {
        checkOpen();
        doEnterDebugMode(false);
    }

    /** Lets the processor run (leaves debug mode). */
    public synchronized void run() throws Exception {
        checkOpen();
        doLeaveDebugMode();
    }

    /** Executes one instruction of the stopped processor. */
    public synchronized void step() throws Exception {
        checkOpen();
        doSingleStep();
    }

    public synchronized void addBreakpoint(IAddress address, boolean hardware) throws Exception {
        checkOpen();
        // Matching is by address value alone, so a second breakpoint at the same address is
        // refused whatever its hardware flag.
        if (findBreak(address) != null)
            throw new Exception("A breakpoint is already set at " + address);
        B b = createBreak(address, hardware);
        // Listed only after the target accepts it. If doAddBreak throws, the list is unchanged and
        // the address stays free for another try.
        doAddBreak(b);
        breaks.add(b);
    }

    public synchronized void removeBreakpoint(IAddress address) throws Exception {
        checkOpen();
        B b = findBreak(address);
        if (b == null)
            throw new Exception("No breakpoint is set at " + address);
        // If the target refuses the removal, the breakpoint stays listed, so a later remove or the
        // close tries again.
        doRemoveBreak(b);
        breaks.remove(b);
    }

    /**
     * A linear search comparing getValue() with equals(), so distinct IAddress objects with the
     * same value match.
     */
    private B findBreak(IAddress address) {
        for (B b : breaks)
            if (b.getAddress().getValue().equals(address.getValue()))
                return b;
        return null;
    }

    private void checkOpen() throws ChannelException {
        if (!isOpen())
            throw new ChannelException("The processor service of " + node.getName() + " is not open");
    }
}
