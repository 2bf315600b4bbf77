/*
 * Sends LivenessTestReceiver intents that carry a pauseMs extra. It then checks the deadline the
 * receiver stores in PeerHeartbeat's shared testSilenceUntilMs: the elapsed-realtime clock plus
 * the extra, capped at 30 000 ms.
 */
package com.evvelin.xcertplay.airplay

import android.content.Intent
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LivenessTestReceiverTest {
    @After
    fun clearTestPause() {
        // The deadline is a static field shared with other tests, so it is reset after each one.
        PeerHeartbeat.testSilenceUntilMs = 0L
    }

    @Test
    fun pausesHeartbeatForClampedExtra() {
        val context = RuntimeEnvironment.getApplication()
        LivenessTestReceiver().onReceive(context, Intent().putExtra("pauseMs", 5_000))
        assertEquals(SystemClock.elapsedRealtime() + 5_000, PeerHeartbeat.testSilenceUntilMs)
        // 99 000 ms is above the cap, so the deadline is now plus 30 000.
        LivenessTestReceiver().onReceive(context, Intent().putExtra("pauseMs", 99_000))
        assertEquals(SystemClock.elapsedRealtime() + 30_000, PeerHeartbeat.testSilenceUntilMs)
    }
}
