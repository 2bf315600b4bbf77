/*
 * Checks HostLaunch's stop flow against a real projection host activity. A person's stop sets
 * userStopped, finishes the live screen and ends connecting. Callbacks queued in afterGone wait
 * until the activity is destroyed and then run once. HostLaunch keeps this state across tests, so
 * @After clears it.
 */
package com.evvelin.xcertplay

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HostLaunchTest {
    @After
    fun reset() {
        HostLaunch.live = null
        HostLaunch.userStopped = false
        HostLaunch.afterGone.clear()
    }

    /** A person's stop holds automatic starts and ends the live screen; queued starts run once it is gone. */
    @Test
    fun personStopEndsTheScreenThenRunsWhatWaited() {
        val controller = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        val host = controller.get()
        assertTrue(HostLaunch.connecting())

        var started = 0
        HostLaunch.afterGone.add({ started++ })
        HostLaunch.personStopped("stop tapped")

        assertTrue(HostLaunch.userStopped)
        assertTrue(host.isFinishing)
        assertFalse(HostLaunch.connecting())
        // Finishing alone does not run the queued callbacks.
        assertEquals(0, started)

        // Only destroying the activity runs the queue: the callback runs once, the queue is
        // emptied, and live is cleared.
        controller.pause().stop().destroy()
        assertEquals(1, started)
        assertTrue(HostLaunch.afterGone.isEmpty())
        assertNull(HostLaunch.live)
    }
}
