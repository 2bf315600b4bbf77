/*
 * Drives PeerHeartbeat with a clock that the test moves by hand through now. It checks the changes
 * that check() reports as silence grows after a media beat. It also checks that beats arriving
 * before the shared testSilenceUntilMs deadline do not reset the silence.
 */
package com.evvelin.xcertplay.airplay

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class PeerHeartbeatTest {
    private var now = 1_000L
    private val heartbeat = PeerHeartbeat { now }

    @After
    fun clearTestPause() {
        PeerHeartbeat.testSilenceUntilMs = 0L
    }

    @Test
    fun warnsAtThreeSecondsRecoversAndIsLostAtSix() {
        heartbeat.beat(false)
        now += 10_000
        assertEquals(PeerHeartbeat.Change.NONE, heartbeat.check()) // not armed by a media beat
        heartbeat.beat(true)
        // 2 999 ms is one short of the warning, which the next millisecond reaches. A second check
        // then reports NONE, so WARN is reported once.
        now += 2_999
        assertEquals(PeerHeartbeat.Change.NONE, heartbeat.check())
        now += 1
        assertEquals(PeerHeartbeat.Change.WARN, heartbeat.check())
        assertEquals(PeerHeartbeat.Change.NONE, heartbeat.check())
        // Once armed, even a non-media beat ends the warning.
        heartbeat.beat(false)
        assertEquals(PeerHeartbeat.Change.RECOVER, heartbeat.check())
        now += 6_000
        assertEquals(PeerHeartbeat.Change.LOST, heartbeat.check())
        // A beat after LOST yields NONE, not RECOVER.
        heartbeat.beat(true)
        assertEquals(PeerHeartbeat.Change.NONE, heartbeat.check())
    }

    @Test
    fun beatsDuringATestPauseAreIgnored() {
        heartbeat.beat(true)
        PeerHeartbeat.testSilenceUntilMs = now + 5_000
        now += 4_000
        heartbeat.beat(true)
        // The beat at 4 000 ms fell inside the pause, so silence still counts from the first beat.
        assertEquals(4_000L, heartbeat.silentMs())
    }
}
