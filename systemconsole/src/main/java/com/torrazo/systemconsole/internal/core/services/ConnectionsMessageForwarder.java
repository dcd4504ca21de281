/*
 * Handles a REFRESH message by queueing a system task at NOTIFY priority; the task fires a
 * node-changed event of type IRescanRequest on the connections connection point. Any other message
 * throws.
 */
package com.torrazo.systemconsole.internal.core.services;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.services.IRescanRequest;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

/**
 * Passes messages to the connection providers that watch the connections node.
 */
public class ConnectionsMessageForwarder {
    public enum Message {
        /** Scan the connections again (e.g. after a device was programmed). */
        REFRESH
    }

    public static void sendMessage(final ISystemConsole sys, Message message) {
        switch (message) {
        case REFRESH:
            // The event is raised from the queued task, not directly inside sendMessage.
            sys.addTask(new SystemTask(TaskPriority.NOTIFY) {
                @Override
                public void run() {
                    sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections)
                            .fireNodeChanged(IRescanRequest.class);
                }
            });
            break;
        default:
            // Reached only if a constant is added to Message without a matching case here.
            throw new IllegalArgumentException("Unknown message " + message);
        }
    }
}
