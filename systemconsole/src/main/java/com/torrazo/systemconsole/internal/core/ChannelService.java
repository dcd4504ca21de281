package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IChannelService;

/**
 * A service on a node that clients open and close. Opens are counted: the first open calls
 * openService(), the last close calls closeService(). forceClose() closes the service whatever
 * the count (the device is being reprogrammed); later close() calls of the clients are then ignored.
 */
public abstract class ChannelService implements IChannelService {
    protected final ISystemNode node;
    private int openCount = 0;
    /** The close() calls still owed by the clients that had the service open at forceClose(). */
    private int staleCloses = 0;

    protected ChannelService(ISystemNode node) {
        this.node = node;
    }

    protected abstract void openService() throws Exception;
    protected abstract void closeService();
    public abstract Class<? extends IChannelService> getFlavor();

    public synchronized void open() throws Exception {
        // If openService() throws, the count stays unchanged, so the next open() tries again.
        if (openCount == 0)
            openService();
        openCount++;
    }

    public synchronized void close() throws Exception {
        // Stale closes are used up before the count, so a client that was open at forceClose()
        // cannot close a service that a newer client opened.
        if (staleCloses > 0) {
            staleCloses--;
            return;
        }
        // Extra closes are ignored rather than driving the count negative.
        if (openCount == 0)
            return;
        openCount--;
        if (openCount == 0)
            closeService();
    }

    public synchronized boolean isOpen() {
        return openCount > 0;
    }

    public ISystemNode getNode() {
        return node;
    }

    public synchronized void forceClose() {
        if (openCount == 0)
            return;
        // Two open clients give staleCloses 2: their next two close() calls do nothing.
        staleCloses += openCount;
        openCount = 0;
        closeService();
    }
}
