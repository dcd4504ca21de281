package com.torrazo.systemconsole.core;

import com.torrazo.systemconsole.internal.core.SystemTask;

/**
 * The console's event thread: tasks that touch the node tree run there, one at a time.
 */
public interface ISystemExecutor {
    /** Queues a task for the event thread. */
    void addTask(SystemTask task);

    /** Registers a worker thread of the console; call before starting it. */
    void attachThread(Thread thread);

    /** Waits until the event thread has run the tasks queued so far. */
    void waitForCurrentTasksToComplete() throws InterruptedException;
}
