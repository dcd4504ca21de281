/*
 * Hands out at most one channel at a time over a driver that the subclass opens and closes, so the
 * driver lives exactly as long as that channel. create() opens the driver and records the channel.
 * When the channel closes, normally or by force, doClose() calls release(), which clears the
 * record and closes the driver. After that, create() may succeed again.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.services.ChannelBusyException;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.internal.core.phyhelper.BaseChannel;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A byte stream with one user at a time: create() opens the driver and returns the channel
 * to its streams, closing the channel closes the driver. forceClose() closes the open channel
 * (the device is going away or the driver failed).
 */
public abstract class BaseByteStreamChannelFactory implements IByteStreamChannelFactory {
    private ByteStreamChannel channel;

    protected abstract void openDriver() throws Exception;
    protected abstract void closeDriver();
    public abstract InputStream getInput() throws Exception;
    public abstract OutputStream getOutput() throws Exception;

    public void forceClose() {
        ByteStreamChannel open;
        // Only the read is locked. The close runs outside the factory lock and re-enters it
        // through doClose() and release().
        synchronized (this) {
            open = channel;
        }
        if (open != null)
            open.forceClose();
    }

    public synchronized IByteStreamChannel create(List<?> claims) throws Exception {
        if (channel != null)
            throw new ChannelBusyException("The byte stream is already in use");
        // If openDriver() throws, no channel is recorded, so a later create() can try again.
        openDriver();
        channel = new ByteStreamChannel();
        return channel;
    }

    private synchronized void release(ByteStreamChannel closed) {
        // Only the recorded channel closes the driver, so a repeated release by an already
        // released channel does nothing.
        if (channel != closed)
            return;
        channel = null;
        closeDriver();
    }

    class ByteStreamChannel extends BaseChannel implements IByteStreamChannel {
        ByteStreamChannel() {
            super(null);
        }

        void forceClose() {
            close(new ChannelClosedException());
        }

        protected void doClose(Exception exception) {
            release(this);
        }

        public InputStream getInput() throws Exception {
            // The streams come from the factory itself, so the channel checks its own state first
            // and, once closed, throws its closed exception instead.
            if (!isOpen())
                throw closedException();
            return BaseByteStreamChannelFactory.this.getInput();
        }

        public OutputStream getOutput() throws Exception {
            if (!isOpen())
                throw closedException();
            return BaseByteStreamChannelFactory.this.getOutput();
        }
    }
}
