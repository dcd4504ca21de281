/*
 * Signals a closed channel, optionally wrapping the failure that caused it.
 */
package com.torrazo.systemconsole.core.services;

public class ChannelClosedException extends ChannelException {
    public ChannelClosedException() {
        super("Channel closed");
    }

    public ChannelClosedException(Exception cause) {
        // With a null cause the message gets no suffix and no cause is attached.
        super(cause == null ? "Channel closed" : "Channel closed: " + cause.getMessage());
        initCause(cause);
    }
}
