/*
 * Exercises the two no-TCP recovery ladders and the shared retry check. Time is passed to each
 * call in milliseconds, so no test waits on a clock. poll takes a predicate that says whether each
 * step may be used, and its Retry decision carries the chosen step, the retry number and the steps
 * refused on the way. The wired ladder measures 12 s windows from the start-session send. The
 * wireless ladder also has an AirPlay-query trigger and keeps its place across runs. The last test
 * changes shared state and restores it in finally.
 */
package com.evvelin.xcertplay.orchestration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NoTcpRecoveryTest {
    @Test
    fun wiredLadderRetriesInOrderThenGivesUp() {
        val r = WiredNoTcpRecovery()
        r.onStartSessionSent(0)
        // The session was sent at 0, so 11 999 ms is 1 ms short of the 12 000 ms window and poll
        // returns nothing yet.
        assertNull(r.poll(11_999) { true })
        assertEquals(
            WiredNoTcpRecovery.Decision.Retry(WiredNoTcpRecovery.Step.RESEND_4301, 1, arrayListOf()),
            r.poll(12_000) { true },
        )
        // RESEND_4301 acts in place: a new 12 s window; a refused step is skipped for good.
        assertNull(r.poll(23_999) { true })
        // The predicate refuses REIDENTIFY_USB, so the ladder moves past it to REATTACH_NCM_VPN as
        // retry 2 and lists the refused step in the decision.
        assertEquals(
            WiredNoTcpRecovery.Decision.Retry(
                WiredNoTcpRecovery.Step.REATTACH_NCM_VPN, 2, arrayListOf(WiredNoTcpRecovery.Step.REIDENTIFY_USB),
            ),
            r.poll(24_000) { it != WiredNoTcpRecovery.Step.REIDENTIFY_USB },
        )
        // With two retries used, the next window end at 36 000 gives up and reports retries = 2.
        // After that stallAt is null, so no further deadline is armed.
        val giveUp = r.poll(36_000) { true } as WiredNoTcpRecovery.Decision.GiveUp
        assertEquals(2, giveUp.retries)
        assertNull(r.stallAt())
    }

    @Test
    fun wirelessLadderUsesAirPlayQueryTriggerAndCarriesAcrossRuns() {
        val r = WirelessNoTcpRecovery()
        r.beginRun(0)
        r.onJoined(1_000)
        r.startSentAt = 2_000
        r.lastAirPlayQueryAt = 5_000
        // The query trigger fires at 5 000 + 8 000 = 13 000, which is earlier than a 12 s timeout
        // from the start send at 2 000 (14 000).
        assertEquals(13_000L, r.stallAt())
        val steps = WirelessNoTcpRecovery.Step.entries
        // The predicate refuses IAP2_RESEND and BLUETOOTH_CYCLE, which are listed as skipped.
        // FAMILY_TOGGLE is the first step accepted, and it becomes retry 1 with the query trigger
        // as the reason.
        assertEquals(
            WirelessNoTcpRecovery.Decision.Retry(
                WirelessNoTcpRecovery.Step.FAMILY_TOGGLE, 1,
                arrayListOf(WirelessNoTcpRecovery.Step.IAP2_RESEND, WirelessNoTcpRecovery.Step.BLUETOOTH_CYCLE),
                "airplay-query+8000ms",
            ),
            r.poll(13_000) { it == WirelessNoTcpRecovery.Step.FAMILY_TOGGLE || it == WirelessNoTcpRecovery.Step.WIFI_BOUNCE },
        )
        // FAMILY_TOGGLE restarts the startup, so this run is over.
        assertNull(r.poll(99_000) { true })
        // A new run keeps the ladder position and the retry count, so the next step is WIFI_BOUNCE
        // as retry 2. Here the timeout trigger fires at 21 000 + 12 000 = 33 000.
        r.beginRun(20_000)
        r.onJoined(21_000)
        r.startSentAt = 21_000
        assertEquals(
            WirelessNoTcpRecovery.Decision.Retry(WirelessNoTcpRecovery.Step.WIFI_BOUNCE, 2, arrayListOf(), "timeout 12000ms"),
            r.poll(33_000) { true },
        )
        // The retry limit equals the number of steps, so each step can be used at most once.
        assertEquals(steps.size, WirelessNoTcpRecovery.MAX_STARTUP_RETRIES)
        // More than ten minutes without activity starts the ladder over.
        r.beginRun(633_001)
        // 633 001 is 1 ms past the retry at 33 000 plus 600 000 ms, so both the step index and the
        // retry count go back to 0.
        assertEquals(0, r.nextStep)
        assertEquals(0, r.retries)
    }

    @Test
    fun retryCheckStopsAtTheLimit() {
        val shared = WirelessNoTcpRecovery.shared
        // The reset and the retries = 2 write happen together under the shared object's lock.
        synchronized(shared) { shared.resetAll(); shared.retries = 2 }
        try {
            // With 2 retries used, a limit of 3 still allows one more retry (true), while a limit
            // of 2 is reached (false).
            assertEquals(listOf(true, false), listOf(NoTcpRetryCheck(3)(), NoTcpRetryCheck(2)()))
        } finally {
            // Resetting in finally keeps later tests from starting with retries left over.
            shared.resetAll()
        }
    }
}
