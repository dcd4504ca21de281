/*
 * A node's service that clients open and close, reporting its open state and its flavor interface.
 */
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemNode;

public interface IChannelService {
    void open() throws Exception;
    void close() throws Exception;
    boolean isOpen();
    ISystemNode getNode();
    Class<? extends IChannelService> getFlavor();
}
