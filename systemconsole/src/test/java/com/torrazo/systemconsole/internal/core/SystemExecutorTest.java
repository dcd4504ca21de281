/*
 * Checks the SystemExecutor's queue order using four tasks added before start, the first of which
 * holds the event thread on a latch until it is released. The expected list shows three things:
 * MUTATOR tasks run before the NOTIFY task added ahead of them, mutators run in the order added,
 * and a SystemFutureTask passed to addTaskIfNecessary from inside a task runs inline, so its get()
 * has the value at once.
 */
package com.torrazo.systemconsole.internal.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class SystemExecutorTest {
    @Test
    public void tasksRunByPriorityThenInOrderAndNestedTasksRunInline() throws Exception {
        final SystemExecutor exec = new SystemExecutor("test events");
        final List<String> ran = new ArrayList<String>();
        final CountDownLatch release = new CountDownLatch(1);
        // Blocks the event thread until release is counted down after start. An interrupt restores
        // the flag and lets the task end.
        exec.addTask(new SystemTask(TaskPriority.MUTATOR) {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        exec.addTask(task(ran, TaskPriority.NOTIFY, "notify"));
        exec.addTask(task(ran, TaskPriority.MUTATOR, "mutator 1"));
        exec.addTask(new SystemTask(TaskPriority.MUTATOR) {
            @Override
            public void run() {
                // From the event thread: runs at once (queuing and waiting would dead-lock).
                SystemFutureTask<String> inner = new SystemFutureTask<String>(TaskPriority.MUTATOR, new Callable<String>() {
                    public String call() {
                        Utility.assertRunningInEventThread(new SystemNode("n"));
                        return "inline";
                    }
                });
                SystemExecutor.addTaskIfNecessary(exec, inner);
                try {
                    // If get() fails, the exception's text goes into the list, so the final
                    // assertion shows it.
                    ran.add(inner.get());
                } catch (Exception e) {
                    ran.add(e.toString());
                }
            }
        });
        exec.start();
        release.countDown();
        // Waits for the queued tasks before the list is checked.
        exec.waitForCurrentTasksToComplete();
        assertEquals(Arrays.asList("mutator 1", "inline", "notify"), ran);
        exec.shutdown();
    }

    private static SystemTask task(final List<String> ran, TaskPriority priority, final String name) {
        return new SystemTask(priority) {
            @Override
            public void run() {
                ran.add(name);
            }
        };
    }
}
