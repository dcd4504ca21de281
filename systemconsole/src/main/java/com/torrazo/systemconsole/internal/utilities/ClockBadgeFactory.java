package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The clock/reset badge of a node: whether the clock runs, whether reset is
 * asserted, or a message when they could not be sampled. A change fires
 * nodeChanged(ClockBadgeFactory.class) on the badged nodes.
 */
public class ClockBadgeFactory {
    /**
     * Copy-on-write, so changed() can walk the nodes without a lock while addNode runs on another
     * thread.
     */
    private final List<ISystemNode> nodes = new CopyOnWriteArrayList<ISystemNode>();
    private String message;
    private boolean clockRunning;
    private boolean resetAsserted;

    /**
     * Adds a node that shows this badge.
     */
    public void addNode(ISystemNode node) {
        nodes.add(node);
    }

    public void setMessage(String message) {
        synchronized (this) {
            // Null-safe comparison: setting the same message, or null twice, fires nothing.
            if (message == null ? this.message == null : message.equals(this.message)) {
                return;
            }
            this.message = message;
        }
        // Fired outside the lock, so a listener that calls toString() from another thread does not
        // wait on a lock held during notification.
        changed();
    }

    public void setClockRunning(boolean running) {
        synchronized (this) {
            if (clockRunning == running) {
                return;
            }
            clockRunning = running;
        }
        changed();
    }

    public void setResetAsserted(boolean asserted) {
        synchronized (this) {
            if (resetAsserted == asserted) {
                return;
            }
            resetAsserted = asserted;
        }
        changed();
    }

    private void changed() {
        for (ISystemNode node : nodes) {
            node.fireNodeChanged(ClockBadgeFactory.class);
        }
    }

    /**
     * @return the badge text
     */
    @Override
    public synchronized String toString() {
        // A message overrides the clock and reset state.
        if (message != null) {
            return message;
        }
        return (clockRunning ? "clock running" : "clock stopped") + (resetAsserted ? ", reset asserted" : "");
    }
}
