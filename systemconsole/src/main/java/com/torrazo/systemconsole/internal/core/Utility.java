package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;

public class Utility {
    /**
     * Throws IllegalStateException unless the caller runs on the event thread
     * of the console that owns the node.
     */
    public static void assertRunningInEventThread(ISystemNode node) {
        ISystemExecutor exec = node.getInterface(ISystemExecutor.class);
        // For a node without an executor, any executor's event thread passes.
        boolean ok = exec != null ? SystemExecutor.isEventThread(exec) : SystemExecutor.getCurrentExecutor() != null;
        if (!ok) {
            throw new IllegalStateException("Not running in the event thread: " + Thread.currentThread().getName()
                    + " (node " + node.getPath() + ")");
        }
    }
}
