/*
 * Runs SystemTasks on one daemon event thread. addTask gives each task an increasing sequence
 * number, records it as outstanding and puts it in a priority queue ordered by
 * QueuedTask.compareTo. runTasks takes tasks one at a time, runs them, then removes their numbers
 * and notifies waiters. waitForCurrentTasksToComplete uses those numbers to wait for exactly the
 * tasks queued before the call. A thread-local marks the event thread for the static helpers.
 * shutdown sets stopped, drops queued work, interrupts the event thread and the attached threads,
 * and joins the event thread for up to five seconds.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ISystemExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;

/**
 * The event thread: runs queued SystemTasks one at a time, by TaskPriority and
 * then in the order they were queued.
 */
public class SystemExecutor implements ISystemExecutor {
    /**
     * Set only in runTasks, so it holds the executor whose event thread the caller is, and null on
     * other threads.
     */
    private static final ThreadLocal<SystemExecutor> current = new ThreadLocal<SystemExecutor>();

    /**
     * Installed on attached threads and on threads made by newSingleThreadExecutor, so whatever
     * they fail to catch is logged.
     */
    private static final Thread.UncaughtExceptionHandler logUncaught = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread t, Throwable e) {
            SystemConsole.logSevere("Uncaught error in thread \"" + t.getName() + "\": " + e, e);
        }
    };

    private final PriorityBlockingQueue<QueuedTask> queue = new PriorityBlockingQueue<QueuedTask>();
    private final Thread eventThread;
    /**
     * Threads registered by attachThread so that shutdown can interrupt them. Terminated entries
     * are pruned on each attach.
     */
    private final List<Thread> attached = new ArrayList<Thread>();

    /** Sequence numbers of the queued tasks that have not finished yet; guarded by itself. */
    private final TreeSet<Long> outstanding = new TreeSet<Long>();
    /**
     * The next number to hand out. It is read and incremented only under the outstanding lock,
     * like stopped.
     */
    private long sequence;
    private boolean stopped;

    public SystemExecutor(String threadName) {
        eventThread = new Thread(threadName) {
            @Override
            public void run() {
                runTasks();
            }
        };
        // Daemon, so the event thread does not keep the JVM running.
        eventThread.setDaemon(true);
    }

    public void start() {
        eventThread.start();
    }

    /**
     * Stops the event thread (tasks still queued are dropped) and interrupts the
     * attached threads that are still running.
     */
    public void shutdown() {
        // Clearing and notifying releases any thread blocked in waitForCurrentTasksToComplete,
        // which also stops waiting once stopped is true.
        synchronized (outstanding) {
            stopped = true;
            outstanding.clear();
            outstanding.notifyAll();
        }
        queue.clear();
        // Wakes the thread out of queue.take, after which runTasks sees stopped and returns. A
        // task that is running gets the interrupt instead, and the loop exits after it finishes.
        eventThread.interrupt();
        synchronized (attached) {
            for (Thread t : attached) {
                if (t.isAlive()) {
                    t.interrupt();
                }
            }
            attached.clear();
        }
        // On the event thread itself, join could only wait out the full five seconds, because the
        // thread cannot end while it is joining.
        if (Thread.currentThread() != eventThread) {
            try {
                eventThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void addTask(SystemTask task) {
        synchronized (outstanding) {
            if (stopped) {
                SystemConsole.logWarning("Event thread stopped, task dropped: " + task);
                return;
            }
            // Numbering and queuing happen under the same lock as the stopped check. A task is
            // therefore either dropped with a warning or queued with a number higher than every
            // earlier one.
            long seq = sequence++;
            outstanding.add(seq);
            queue.add(new QueuedTask(task, seq));
        }
    }

    public void attachThread(Thread thread) {
        thread.setUncaughtExceptionHandler(logUncaught);
        // setDaemon is only allowed before a thread starts, so threads that are already running
        // keep their setting.
        if (!thread.isAlive()) {
            thread.setDaemon(true);
        }
        synchronized (attached) {
            // Iterates backwards so that each removal does not shift entries still to be checked.
            for (int i = attached.size() - 1; i >= 0; i--) {
                if (attached.get(i).getState() == Thread.State.TERMINATED) {
                    attached.remove(i);
                }
            }
            attached.add(thread);
        }
    }

    public void waitForCurrentTasksToComplete() throws InterruptedException {
        // The event thread would otherwise wait on tasks that only it can run.
        if (Thread.currentThread() == eventThread) {
            throw new IllegalStateException("Waiting for the event thread on the event thread");
        }
        synchronized (outstanding) {
            // The mark is the next number at call time, and the loop waits while the smallest
            // unfinished number is below it. For example, with 3, 4 and 5 outstanding and the mark
            // at 6, a task 6 queued later does not delay the return.
            long mark = sequence;
            while (!stopped && !outstanding.isEmpty() && outstanding.first() < mark) {
                outstanding.wait();
            }
        }
    }

    private void runTasks() {
        current.set(this);
        while (true) {
            QueuedTask next;
            try {
                // An interrupt here ends the loop only after shutdown. Otherwise it is ignored and
                // the thread keeps taking tasks.
                next = queue.take();
            } catch (InterruptedException e) {
                if (isStopped()) {
                    return;
                }
                continue;
            }
            try {
                next.task.run();
            } catch (Throwable t) {
                SystemConsole.logSevere("Task failed on the event thread: " + t, t);
            } finally {
                // In finally, so a task that failed still counts as finished for waiters.
                synchronized (outstanding) {
                    outstanding.remove(next.sequence);
                    outstanding.notifyAll();
                }
            }
            if (isStopped()) {
                return;
            }
        }
    }

    private boolean isStopped() {
        synchronized (outstanding) {
            return stopped;
        }
    }

    static SystemExecutor getCurrentExecutor() {
        return current.get();
    }

    static boolean isEventThread(ISystemExecutor exec) {
        // Returns false for null, and true only on this executor's own event thread.
        return exec != null && current.get() == exec;
    }

    /**
     * Runs the task at once when called on the executor's event thread (queuing
     * it there and waiting for it would dead-lock), queues it otherwise.
     */
    public static void addTaskIfNecessary(ISystemExecutor exec, SystemFutureTask<?> task) {
        if (isEventThread(exec)) {
            task.run();
        } else {
            exec.addTask(task);
        }
    }

    /**
     * A single-thread executor whose (daemon) thread has the given name and logs
     * what escapes from its tasks.
     */
    public static ExecutorService newSingleThreadExecutor(final String name) {
        // Every thread this factory makes gets the same name, is a daemon and logs uncaught
        // errors.
        return Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                t.setUncaughtExceptionHandler(logUncaught);
                return t;
            }
        });
    }

    private static final class QueuedTask implements Comparable<QueuedTask> {
        final SystemTask task;
        final long sequence;

        QueuedTask(SystemTask task, long sequence) {
            this.task = task;
            this.sequence = sequence;
        }

        public int compareTo(QueuedTask other) {
            // Enum order puts MUTATOR before NOTIFY, and within a priority the lower sequence runs
            // first. Two entries compare equal only when their sequence numbers match.
            int c = task.getPriority().compareTo(other.task.getPriority());
            if (c != 0) {
                return c;
            }
            return sequence < other.sequence ? -1 : (sequence == other.sequence ? 0 : 1);
        }
    }
}
