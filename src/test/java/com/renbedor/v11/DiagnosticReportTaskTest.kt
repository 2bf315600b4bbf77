/*
 * Checks that a report builder which outlives its timeout keeps the task busy. capture throws a
 * timeout, then refuses new captures with ReportBusyException while the old builder runs. It
 * accepts a capture again once that builder has exited.
 */
package com.renbedor.v11

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class DiagnosticReportTaskTest {
    @Test
    fun aTimedOutBuilderBlocksTheNextCaptureUntilItExits() {
        val task = DiagnosticReportTask()
        val release = CountDownLatch(1)
        val exited = CountDownLatch(1)
        try {
            task.capture({
                try {
                    // Waits in ten-second slices until released, so the builder stays alive well
                    // past the 50 timeout.
                    while (!release.await(10, TimeUnit.SECONDS)) Unit
                } catch (ignored: InterruptedException) {
                    release.await() // keeps running after cancel(true), as a stuck builder would
                }
                exited.countDown(); "late"
            }, 50)
            throw AssertionError("expected a timeout")
        } catch (expected: TimeoutException) {
        }
        // The timed-out builder is still running, so the task must still report it as running.
        assertTrue(task.isRunning)
        try {
            task.capture({ "second" }, 1000)
            throw AssertionError("expected busy")
        } catch (expected: DiagnosticReportTask.ReportBusyException) {
        }
        release.countDown()
        assertTrue(exited.await(5, TimeUnit.SECONDS))
        val deadline = System.currentTimeMillis() + 5000
        // isRunning clears only after the builder exits on its own thread, so it is polled for up
        // to five seconds.
        while (task.isRunning && System.currentTimeMillis() < deadline) Thread.sleep(5)
        assertFalse(task.isRunning)
        assertEquals("next", task.capture({ "next" }, 5000))
    }
}
