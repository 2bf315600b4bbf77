/*
 * Checks that a location request with no location source turns nothing on. No frames are sent, the
 * poll timeout is unchanged, and exactly one log line explains why.
 */
package com.evvelin.xcertplay.transport

import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Iap2LocationReporterTest {
    @Test
    fun aRequestWithoutALocationSourceLeavesReportsOffAndTheLoopWaitUntouched() {
        val log = ArrayList<String>()
        // The source is null, and the second argument collects log lines.
        val reporter = Iap2LocationReporter(null, { log.add(it) })
        val sent = ArrayList<Iap2Frame>()
        // The request is handled with an empty payload, so only the missing source decides the
        // outcome.
        reporter.handle(Iap2Frame(0xFFFA, ByteArray(0))) { sent.add(it) }
        reporter.tick { sent.add(it) }
        assertFalse(reporter.active)
        assertTrue(sent.isEmpty())
        // While reports are off, pollTimeout returns its argument unchanged.
        assertEquals(1234L, reporter.pollTimeout(1234L))
        assertTrue(log.single().contains("no location source"))
    }
}
