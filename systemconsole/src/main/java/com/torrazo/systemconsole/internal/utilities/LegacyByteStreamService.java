/*
 * Counts opens so that the first open creates a channel from the node's factory and the matching
 * last close closes it. Clients in between share that channel and get its streams.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannel;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IByteStreamService;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The legacy byte stream service of a node: clients open and close it (the opens are counted)
 * and share the one channel of the node's IByteStreamChannelFactory while it is open.
 */
public class LegacyByteStreamService implements IByteStreamService {
    private final ISystemNode node;
    private IByteStreamChannel channel;
    private int openCount = 0;

    public LegacyByteStreamService(ISystemNode node) {
        this.node = node;
    }

    public ISystemNode getNode() {
        return node;
    }

    public synchronized void open() throws Exception {
        // If the factory is missing or create() throws, openCount stays unchanged and no channel
        // is kept.
        if (openCount == 0) {
            IByteStreamChannelFactory factory = node.getInterface(IByteStreamChannelFactory.class);
            if (factory == null)
                throw new Exception("No IByteStreamChannelFactory found on " + node.getName());
            channel = factory.create(null);
        }
        openCount++;
    }

    public synchronized void close() {
        // Extra closes are ignored, so the count does not drop below zero.
        if (openCount == 0)
            return;
        openCount--;
        if (openCount == 0) {
            channel.close();
            channel = null;
        }
    }

    public synchronized boolean isOpen() {
        // The channel can be closed from the factory side while opens are still counted, and
        // isOpen() then reports false even though close() was not called.
        return openCount > 0 && channel.isOpen();
    }

    public synchronized InputStream getInput() throws Exception {
        if (openCount == 0)
            throw new Exception("The byte stream service of " + node.getName() + " is not open");
        // Only the count is checked here; a channel closed underneath is left to report that from
        // its own getInput().
        return channel.getInput();
    }

    public synchronized OutputStream getOutput() throws Exception {
        if (openCount == 0)
            throw new Exception("The byte stream service of " + node.getName() + " is not open");
        return channel.getOutput();
    }
}
