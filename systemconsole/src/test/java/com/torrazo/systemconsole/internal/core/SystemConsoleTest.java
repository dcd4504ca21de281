/*
 * Runs a SystemConsole with java.library.path pointed at a folder that holds no native libraries.
 * It checks three things: the failed first scan is logged as a LinkageError, a REFRESH message
 * causes a second logged failure, and the console's executor still runs a queued task. A log
 * handler collects the errors under the list's lock, and waitForErrors blocks on that same lock.
 * The finally block undoes the property and handler changes.
 */
package com.torrazo.systemconsole.internal.core;

import static org.junit.Assert.assertTrue;

import com.torrazo.systemconsole.internal.core.services.ConnectionsMessageForwarder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class SystemConsoleTest {
    @Test
    public void withoutTheNativeLibraryTheScanFailureIsLoggedAndTheConsoleRuns() throws Exception {
        final List<Throwable> errors = new ArrayList<Throwable>();
        // Keeps only log records whose thrown value is a LinkageError, which includes
        // UnsatisfiedLinkError. Publish can be called from the console's own threads, so each add
        // is made under the list's monitor and wakes any waiter.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                if (r.getThrown() instanceof LinkageError) {
                    synchronized (errors) {
                        errors.add(r.getThrown());
                        errors.notifyAll();
                    }
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Records logged to child loggers of this name reach the handler through the parent chain,
        // which java.util.logging follows by default.
        Logger logger = Logger.getLogger("com.torrazo.systemconsole");
        logger.addHandler(handler);
        // Saved so the finally block can put the property back for later tests.
        String libraryPath = System.getProperty("java.library.path");
        System.setProperty("java.library.path", new File("target/no-natives").getAbsolutePath());
        SystemConsole sc = new SystemConsole(new String[0]);
        try {
            sc.start();
            waitForErrors(errors, 1); // first scan: UnsatisfiedLinkError
            ConnectionsMessageForwarder.sendMessage(sc, ConnectionsMessageForwarder.Message.REFRESH);
            waitForErrors(errors, 2); // the connection provider rescans on REFRESH
            // Only the first error's exact type is checked; the second only has to be some
            // LinkageError.
            assertTrue(errors.get(0) instanceof UnsatisfiedLinkError);

            // A task that counts down the latch shows that the executor keeps running after both
            // scan failures.
            final CountDownLatch ran = new CountDownLatch(1);
            sc.addTask(new SystemTask(TaskPriority.MUTATOR) {
                @Override
                public void run() {
                    ran.countDown();
                }
            });
            assertTrue(ran.await(10, TimeUnit.SECONDS));
        } finally {
            // Runs even when an assertion fails, so the console, the handler and the changed
            // library path never leak into other tests.
            sc.shutdown();
            logger.removeHandler(handler);
            System.setProperty("java.library.path", libraryPath);
        }
    }

    private static void waitForErrors(List<Throwable> errors, int n) throws InterruptedException {
        // Gives up 20 seconds from now. wait(500) releases the lock so publish can add entries,
        // and the loop re-checks both the count and the deadline after every wake-up, spurious or
        // not. The assertion then lists the errors seen so far.
        long end = System.currentTimeMillis() + 20000;
        synchronized (errors) {
            while (errors.size() < n && System.currentTimeMillis() < end) {
                errors.wait(500);
            }
            assertTrue("logged linkage errors: " + errors, errors.size() >= n);
        }
    }
}
