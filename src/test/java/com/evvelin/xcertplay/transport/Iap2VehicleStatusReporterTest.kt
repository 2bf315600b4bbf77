/*
 * Drives the vehicle status reporter with a snapshot and a clock the test changes. It covers
 * start, an unchanged tick, a change, the periodic resend and stop.
 */
package com.evvelin.xcertplay.transport

import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class Iap2VehicleStatusReporterTest {
    @Test
    fun reportsOnStartThenOnlyOnChangeOrAfterThirtySecondsAndNothingAfterStop() {
        var snapshot = VehicleStatusSnapshot(300, false, 80.0, 60_000, 75_000, 400, false)
        var now = 0L
        val reporter = Iap2VehicleStatusReporter({ snapshot }, {}, { now })
        val sent = ArrayList<Iap2Frame>()
        // 0xA100 starts reports and sends one 0xA101 at once.
        reporter.handle(Iap2Frame(0xA100, ByteArray(0))) { sent.add(it) }
        assertEquals(listOf(0xA101), sent.map { it.messageId })
        now = 1_000
        // At 1 000 ms with the same snapshot, nothing new is sent.
        reporter.tick { sent.add(it) }
        assertEquals(1, sent.size)
        snapshot = VehicleStatusSnapshot(299, false, 79.5, 59_000, 75_000, 400, false)
        // A changed snapshot is sent on the next tick without waiting for the period.
        reporter.tick { sent.add(it) }
        assertEquals(2, sent.size)
        // 31 001 is more than 30 000 ms past the last send at 1 000, so the unchanged snapshot is
        // sent again.
        now = 31_001
        reporter.tick { sent.add(it) }
        assertEquals(3, sent.size)
        // 0xA102 stops reports, and later ticks send nothing.
        reporter.handle(Iap2Frame(0xA102, ByteArray(0))) { sent.add(it) }
        assertFalse(reporter.active)
        now = 100_000
        reporter.tick { sent.add(it) }
        assertEquals(3, sent.size)
    }
}
