package com.torrazo.systemconsole.internal.core.phyhelper;

import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.IChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A channel that is closed once. A channel built on a parent channel is closed, with the
 * parent's reason, when the parent closes.
 */
public abstract class BaseChannel implements IChannel {
    private final IChannel parent;
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Passes the parent's close reason on, so a child closed by its parent reports the same
     * reason.
     */
    private final Listener parentListener = new Listener() {
        public void channelClosed(IChannel channel, Exception reason) {
            close(reason);
        }
    };
    private boolean open = true;
    private Exception closeReason;

    protected BaseChannel(IChannel parent) {
        this.parent = parent;
        // Only a BaseChannel parent can tell this channel it closed; a channel built on any other
        // parent closes only by its own close().
        if (parent instanceof BaseChannel)
            ((BaseChannel) parent).addListener(parentListener);
    }

    /** Releases what the channel holds; reason is null for an ordinary close. */
    protected abstract void doClose(Exception exception);

    public void close() {
        close(null);
    }

    /**
     * Closes the channel because of reason (null: closed by its user).
     */
    protected void close(Exception reason) {
        // The check and the flag change happen under one lock, so close runs once. Concurrent or
        // later calls return here, and their reason is dropped.
        synchronized (this) {
            if (!open)
                return;
            open = false;
            closeReason = reason;
        }
        // The parent listener is removed before doClose, so a child whose doClose closes its
        // parent is not called back by that parent.
        if (parent instanceof BaseChannel)
            ((BaseChannel) parent).removeListener(parentListener);
        doClose(reason);
        // Listeners are told after doClose has released the channel. The copy-on-write list lets a
        // listener remove itself during this loop.
        for (Listener l : listeners)
            l.channelClosed(this, reason);
    }

    public synchronized boolean isOpen() {
        return open;
    }

    /** The reason the channel was closed with, null while open or after an ordinary close. */
    public synchronized Exception getCloseReason() {
        return closeReason;
    }

    /** The exception to throw for a use of the closed channel. */
    protected ChannelClosedException closedException() {
        Exception reason = getCloseReason();
        return reason == null ? new ChannelClosedException() : new ChannelClosedException(reason);
    }

    /** Adds a listener told when the channel closes. */
    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }
}
