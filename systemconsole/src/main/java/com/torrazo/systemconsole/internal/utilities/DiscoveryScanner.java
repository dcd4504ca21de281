/*
 * Two flags guarded by the scanner's lock, scanning and again, keep at most one worker thread
 * running. The worker repeats doRescan() for as long as requests arrived during its last pass. It
 * queues each result as a MUTATOR task, or calls updateResults directly on the worker when there
 * is no executor.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;

/**
 * Runs a discovery (doRescan, which may block on the hardware) on a worker
 * thread and hands its result to updateResults on the event thread. Requests
 * made while a scan runs are merged into one more scan after it.
 */
public abstract class DiscoveryScanner<T> {
    private final ISystemExecutor exec;
    private final String name;
    private boolean scanning;
    private boolean again;

    protected DiscoveryScanner(ISystemExecutor exec, String name) {
        this.exec = exec;
        this.name = name;
    }

    protected abstract T doRescan();

    protected abstract void updateResults(T value);

    public void rescanRequest() {
        synchronized (this) {
            // Any number of requests during a scan collapse into one extra pass. For example,
            // three requests arriving mid-scan set again once and cause a single rescan.
            if (scanning) {
                again = true;
                return;
            }
            scanning = true;
        }
        Thread thread = new Thread(name) {
            @Override
            public void run() {
                scan();
            }
        };
        // Without an executor the thread is made a daemon, so a running scan does not keep the JVM
        // alive.
        if (exec != null) {
            exec.attachThread(thread);
        } else {
            thread.setDaemon(true);
        }
        thread.start();
    }

    private void scan() {
        try {
            while (true) {
                final T result = doRescan();
                if (exec != null) {
                    exec.addTask(new SystemTask(TaskPriority.MUTATOR) {
                        @Override
                        public void run() {
                            updateResults(result);
                        }
                    });
                } else {
                    updateResults(result);
                }
                // The again check and the clearing of scanning happen under one lock, so a request
                // that arrives just then either sees scanning still set or starts a new worker.
                synchronized (this) {
                    if (!again) {
                        scanning = false;
                        return;
                    }
                    again = false;
                }
            }
        } catch (RuntimeException e) {
            SystemConsole.logSevere(name + ": discovery failed: " + e, e);
            // Resetting both flags lets the next request start a fresh worker. A request that was
            // pending when the scan failed is dropped.
            synchronized (this) {
                scanning = false;
                again = false;
            }
        }
    }
}
