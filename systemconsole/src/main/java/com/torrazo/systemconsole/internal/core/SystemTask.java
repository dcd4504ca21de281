/*
 * Base class for work on the event thread: a Runnable with a fixed TaskPriority that
 * SystemExecutor's queue orders by before the queuing sequence.
 */
package com.torrazo.systemconsole.internal.core;

/**
 * A task for the console's event thread.
 */
public abstract class SystemTask implements Runnable {
    private final TaskPriority priority;

    protected SystemTask(TaskPriority priority) {
        this.priority = priority;
    }

    public TaskPriority getPriority() {
        return priority;
    }

    public abstract void run();
}
