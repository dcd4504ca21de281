package com.torrazo.systemconsole.internal.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Interrupts a thread when it has not cancelled the watchdog in time, so that a
 * blocking read fails (with InterruptedIOException) instead of hanging.
 */
public class Watchdog {
    /**
     * One shared daemon thread serves the timeouts of all watchdogs.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Watchdog");
            t.setDaemon(true);
            return t;
        }
    });

    private ScheduledFuture<?> pending;

    public synchronized void setupWatchdog(final Thread thread, long timeoutMs) {
        // Only the latest timeout can fire, because a pending one is cancelled first.
        cancelWatchdog();
        pending = timer.schedule(new Runnable() {
            public void run() {
                thread.interrupt();
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancelWatchdog() {
        if (pending != null) {
            // cancel(false) cannot stop an interrupt that is already running, so the thread may
            // still be interrupted right after this.
            pending.cancel(false);
            pending = null;
        }
    }
}
