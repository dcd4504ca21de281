/*
 * Combines a list of futures into one. get() waits on each future in list order and collects their
 * results, then merge() runs the subclass's mergeResults at most once and caches its value or
 * exception for every later get. cancel passes the request to each underlying future and records
 * success in a flag. isDone asks the underlying futures. The cached merge and the cancelled flag
 * are the only shared state, and both are guarded by the object's monitor.
 */
package com.torrazo.systemconsole.internal.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future over several futures: done when all of them are, its result is
 * mergeResults() of their results in order.
 */
public abstract class MultiFuture<R, S> implements Future<R> {
    private final List<Future<S>> futures;
    private boolean cancelled;
    private boolean merged;
    private R result;
    private Exception failure;

    protected MultiFuture(List<Future<S>> futures) {
        // Copies the caller's list, so changes to it later do not alter which futures are waited
        // on.
        this.futures = new ArrayList<Future<S>>(futures);
    }

    /**
     * Receives one result per future, in the order of the list. An exception thrown here is stored
     * and re-thrown, wrapped in ExecutionException, by this and every later get.
     */
    protected abstract R mergeResults(List<S> results) throws Exception;

    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean any = false;
        // Tries every future instead of stopping at the first success, so as many as possible are
        // cancelled. The flag is set if at least one accepted.
        for (Future<S> f : futures) {
            if (f.cancel(mayInterruptIfRunning)) {
                any = true;
            }
        }
        if (any) {
            synchronized (this) {
                cancelled = true;
            }
        }
        return any;
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Done only when each future is done, so an empty list counts as done.
     */
    public boolean isDone() {
        for (Future<S> f : futures) {
            if (!f.isDone()) {
                return false;
            }
        }
        return true;
    }

    public R get() throws InterruptedException, ExecutionException {
        List<S> results = new ArrayList<S>(futures.size());
        for (Future<S> f : futures) {
            // Blocks on the futures one by one. An ExecutionException or CancellationException
            // from any of them propagates before merging.
            results.add(f.get());
        }
        return merge(results);
    }

    public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // One deadline covers all futures, and each get receives only what remains. For example,
        // with 100 ms in total and a first get that takes 70 ms, the second gets 30 ms. Math.max
        // keeps the wait at zero rather than negative, so a future that is not done by then times
        // out at once.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        List<S> results = new ArrayList<S>(futures.size());
        for (Future<S> f : futures) {
            results.add(f.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS));
        }
        return merge(results);
    }

    private synchronized R merge(List<S> results) throws ExecutionException {
        // A recorded cancel wins over results, even over a merge that was already cached.
        if (cancelled) {
            throw new CancellationException();
        }
        if (!merged) {
            try {
                result = mergeResults(results);
            } catch (Exception e) {
                failure = e;
            }
            // Set even when mergeResults failed, so it is not retried and later gets re-throw the
            // same exception.
            merged = true;
        }
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return result;
    }
}
