/*
 * Checked base exception of channel failures, with or without a message.
 */
package com.torrazo.systemconsole.core.services;

public class ChannelException extends Exception {
    public ChannelException() {
    }

    public ChannelException(String message) {
        super(message);
    }
}
