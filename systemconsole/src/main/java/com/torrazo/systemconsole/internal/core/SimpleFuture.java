/*
 * Implements a future that is completed by calls on it rather than by running code. set,
 * setException and cancel all go through complete, which under the object's lock accepts only the
 * first completion, stores it and wakes the threads blocked in get. Both get methods wait on the
 * monitor until completed is true, then result() turns the stored state into a value, a
 * CancellationException or an ExecutionException. done() runs after the lock is released, on the
 * thread that completed the future.
 */
package com.torrazo.systemconsole.internal.core;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed by whoever holds it: set(), setException() or cancel().
 * The first completion wins; done() is called once after it.
 */
public class SimpleFuture<T> implements Future<T> {
    private boolean completed;
    private boolean cancelled;
    private T value;
    private Exception exception;

    public SimpleFuture() {
    }

    /**
     * An already completed future.
     */
    public SimpleFuture(T value) {
        this.value = value;
        // Completed without notifying anyone, since no thread can be waiting yet. done() is not
        // called for a future created this way.
        this.completed = true;
    }

    public void set(T value) {
        complete(value, null, false);
    }

    public void setException(Exception e) {
        complete(null, e, false);
    }

    /**
     * Called once when the future completes (by set, setException or cancel).
     */
    protected void done() {
    }

    /**
     * Returns false once completed, so later set, setException or cancel calls are ignored and
     * cancel reports false.
     */
    private boolean complete(T v, Exception e, boolean cancel) {
        synchronized (this) {
            if (completed) {
                return false;
            }
            value = v;
            exception = e;
            cancelled = cancel;
            completed = true;
            notifyAll();
        }
        // Outside the synchronized block, so an overriding done() runs without holding this
        // future's lock.
        done();
        return true;
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return complete(null, null, true);
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized boolean isDone() {
        return completed;
    }

    public synchronized T get() throws InterruptedException, ExecutionException {
        // Looping guards against spurious wakeups.
        while (!completed) {
            wait();
        }
        return result();
    }

    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // The deadline is fixed once, so after each wakeup only the remainder is waited. A zero or
        // negative timeout throws at once unless the future is already completed.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!completed) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
        }
        return result();
    }

    private T result() throws ExecutionException {
        // Checked before the exception, so a cancelled future always reports cancellation.
        if (cancelled) {
            throw new CancellationException();
        }
        if (exception != null) {
            throw new ExecutionException(exception);
        }
        return value;
    }
}
