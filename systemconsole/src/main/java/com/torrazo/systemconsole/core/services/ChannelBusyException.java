/*
 * A channel exception for a busy channel; the default message reads "Channel busy".
 */
package com.torrazo.systemconsole.core.services;

public class ChannelBusyException extends ChannelException {
    public ChannelBusyException() {
        super("Channel busy");
    }

    public ChannelBusyException(String message) {
        super(message);
    }
}
