/*
 * Wraps a FutureTask so that a Callable can be queued on the event thread as a prioritised
 * SystemTask while another thread waits for it through the Future methods, all of which delegate
 * to the FutureTask. run executes the callable and stores its value or exception, and get blocks
 * until that happens.
 */
package com.torrazo.systemconsole.internal.core;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A task for the event thread whose result (or exception) is waited for by
 * another thread.
 */
public class SystemFutureTask<V> extends SystemTask implements Future<V> {
    private final FutureTask<V> future;

    public SystemFutureTask(TaskPriority priority, Callable<V> callable) {
        super(priority);
        future = new FutureTask<V>(callable);
    }

    @Override
    public void run() {
        // FutureTask.run does nothing when the task was already run or cancelled, so a task
        // cancelled while queued is skipped when the event thread reaches it.
        future.run();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }

    public boolean isDone() {
        return future.isDone();
    }

    public V get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }
}
