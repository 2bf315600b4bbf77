package com.evvelin.xcertplay

import android.Manifest
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.evvelin.xcertplay.CarPlayHostActivity.DisplaySize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w800dp-h480dp-land-mdpi")
class HostDisplaySizeTest {
    /**
     * The measured display size (CarPlayHostActivityLambda7 id 8): the first one is kept and
     * starts the connection; a change restarts it, except during a handshake reset (only logged),
     * right after a cover when the view is back at its size (dropped), or while hidden (kept for
     * later).
     */
    @Test
    fun firstSizeStartsLaterSizesRestartUnlessHeldBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowVpnService.setPrepareResult(null)
        val screen = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        val host = screen.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(DisplaySize(800, 480), host.activeDisplaySize)
        assertEquals(800, host.getSharedPreferences("free_auto_startup_size", Context.MODE_PRIVATE).getInt("w", 0))
        assertTrue(host.logLines.any { it.second == "Display detected: 800x480" })
        assertNotNull(host.controller)

        fun apply(size: DisplaySize) {
            host.pendingDisplaySize = size
            CarPlayHostActivityLambda7(host, 8).run()
        }
        val generation = host.restartGeneration
        host.handshakeResetInProgress = true
        apply(DisplaySize(1024, 600))
        assertEquals(DisplaySize(1024, 600), host.activeDisplaySize)
        assertEquals(generation, host.restartGeneration)
        host.handshakeResetInProgress = false

        apply(DisplaySize(800, 480))
        assertEquals(generation + 1, host.restartGeneration)

        // Half a second after a cover, with the view still at the active size: the size is dropped.
        host.coverEndedAtUptime = SystemClock.uptimeMillis() - 500
        apply(DisplaySize(1280, 720))
        assertEquals(DisplaySize(800, 480), host.activeDisplaySize)
        assertNull(host.pendingDisplaySize)

        host.coverEndedAtUptime = 0L
        host.pageVisible = false
        apply(DisplaySize(1280, 720))
        assertEquals(DisplaySize(800, 480), host.activeDisplaySize)
        assertTrue(host.sizeChangedWhileHidden)
        screen.pause().stop().destroy()
    }
}
