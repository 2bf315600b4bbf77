/*
 * Runs a report-building Callable on a daemon thread while the caller waits up to the deadline.
 * The running flag is guarded by the object's monitor. It is set before the thread starts and
 * cleared only by that thread's finally block, or when start fails. A second capture in that
 * window gets ReportBusyException.
 */
package com.renbedor.v11;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Runs one report builder at a time on its own thread with a caller-side deadline. */
public final class DiagnosticReportTask {
    private boolean running;

    public synchronized boolean isRunning() {
        return running;
    }

    private synchronized void released() {
        running = false;
    }

    /** Throws TimeoutException after the deadline; the builder thread stays
     * counted as running until it actually exits. */
    public String capture(Callable<String> builder, long timeoutMs) throws Exception {
        FutureTask<String> task;
        // Checking and setting the flag under one lock keeps two callers from both starting a
        // builder.
        synchronized (this) {
            if (running) throw new ReportBusyException();
            running = true;
            task = new FutureTask<>(builder);
        }
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } finally {
                DiagnosticReportTask.this.released();
            }
        }, "CarUp-diagnostic-report");
        thread.setDaemon(true);
        try {
            thread.start();
        } catch (RuntimeException | Error e) {
            // Without this, a failed start would leave the flag set and block every later capture.
            released();
            throw e;
        }
        try {
            return task.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the builder, but the flag is cleared only when its thread
            // finishes.
            task.cancel(true);
            throw e;
        } catch (InterruptedException e) {
            task.cancel(true);
            // Restores the caller's interrupt status before rethrowing.
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    public static final class ReportBusyException extends Exception {
        public ReportBusyException() {
            super("Previous report builder has not exited");
        }
    }
}
