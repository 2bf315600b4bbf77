package com.evvelin.xcertplay

import android.Manifest
import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import com.evvelin.xcertplay.CarPlayHostActivity.DisplaySize
import com.evvelin.xcertplay.airplay.AirPlayConfig
import com.evvelin.xcertplay.airplay.AirPlayIdentity
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine
import com.evvelin.xcertplay.airplay.PairVerify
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
import org.robolectric.android.controller.ActivityController
import com.evvelin.xcertplay.media.LoadSecond
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.net.Socket
import java.security.SecureRandom
import java.time.Duration
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w800dp-h480dp-land-mdpi")
class HostPictureRulesTest {
    /**
     * The head unit's H.264 decoder in the codec list: up to 1920x1080 at level 4.2, in sizes of
     * whole [block]-pixel blocks.
     */
    private fun listDecoder(block: Int) = ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.car.avc.decoder")
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply { setString("alignment", "${block}x$block") })
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { profile = CodecProfileLevel.AVCProfileHigh; level = CodecProfileLevel.AVCLevel42 }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())

    private fun startedHost(): ActivityController<CarPlayHostActivity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowVpnService.setPrepareResult(null)
        val screen = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return screen
    }

    /**
     * The measured display size (CarPlayHostActivityLambda7 id 8): the first one is kept and
     * starts the connection; a change restarts it, except during a handshake reset (only logged),
     * right after a cover when the view is back at its size (dropped), or while hidden (kept for
     * later).
     */
    @Test
    fun firstSizeStartsLaterSizesRestartUnlessHeldBack() {
        val screen = startedHost()
        val host = screen.get()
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

    /** The refit for a changed window on the same display keeps the picture's aspect. */
    @Test
    fun theRefitKeepsThePicturesAspect() {
        val screen = startedHost()
        val host = screen.get()
        host.activeDisplaySize = DisplaySize(800, 400)
        host.applyVideoFit()
        val lp = host.videoView!!.layoutParams
        assertEquals(800 to 400, lp.width to lp.height)
        screen.pause().stop().destroy()
    }

    /**
     * The per-second overload guard (fed by the sink): the first two seconds with a picture and
     * seconds under 20 fps received are not judged, a covered second clears the window, and three
     * bad seconds of the last four reconnect without 60 fps for this session.
     */
    @Test
    fun threeBadSecondsWithMotionDrop60FpsForTheSession() {
        listDecoder(2)
        val screen = startedHost()
        val host = screen.get()
        val generation = host.restartGeneration
        val feed = host.sink!!.onMainLoadSecond
        fun second(rx: Int, shown: Int, covered: Boolean = false) = feed.invoke(LoadSecond(rx, shown, 0, 0, 0, covered))
        second(60, 20)
        second(60, 20)
        second(10, 1)
        second(60, 20)
        second(60, 20)
        second(0, 0, covered = true)
        second(60, 20)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(generation, host.restartGeneration)
        second(60, 59)
        second(60, 30)
        second(60, 30)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(host.sessionForce30Fps)
        assertEquals(generation + 1, host.restartGeneration)
        screen.pause().stop().destroy()
    }

    /**
     * The Resolution setting sizes the picture that the iPhone draws: the automatic video profile
     * takes the largest step up to it that the decoder plays; without it the setting's size is
     * used, or the full size, with a toast, when the decoder refuses that size.
     */
    @Test
    fun theResolutionSettingSizesThePictureWithinWhatTheDecoderPlays() {
        // In 32-pixel blocks, 70% of 800x480 (560x336) is refused and 60% (480x288) is taken.
        listDecoder(32)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        fun picture(): String {
            val screen = startedHost()
            val display = screen.get().controller!!.displays[0]
            screen.pause().stop().destroy()
            return "${display.widthPixels}x${display.heightPixels}@${display.fps}"
        }
        prefs.edit().putInt("display_scale_tenths", 7).commit()
        assertEquals("480x288@60", picture())
        prefs.edit().putBoolean("carup_video_auto", false).commit()
        assertEquals("800x480@60", picture())
        assertEquals("This head unit cannot use the smaller size at this resolution", ShadowToast.getTextOfLatestToast())
        prefs.edit().putInt("display_scale_tenths", 6).commit()
        assertEquals("480x288@60", picture())
    }

    /**
     * The decoder rejects the automatic profile's picture: the session starts again under the next
     * lower ceiling (80%); after a second playback's counted rejection, the fallback's picture,
     * stable for three seconds, is remembered.
     */
    @Test
    fun aRejectedPictureStartsAgainSmallerAndAStableFallbackIsRemembered() {
        listDecoder(2)
        val host = startedHost().get()
        fun restarted(restart: () -> Unit): String {
            val generation = host.restartGeneration
            restart()
            val end = System.currentTimeMillis() + 5_000
            while (host.controller == null || host.restartGeneration == generation) {
                assertTrue(System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return host.controller!!.displays[0].let { "${it.widthPixels}x${it.heightPixels}" }
        }
        val rejected = { host.controller!!.airPlayListener.onDebugLog("Decoder rejected video configuration") }
        assertEquals("640x384", restarted(rejected))
        assertEquals("800x480", restarted { host.restartCarPlay("a new playback") })
        assertEquals("640x384", restarted(rejected))
        val session = AirPlaySession(Socket(), AirPlaySession.ListenerHolder(Any()), AirPlayConfig("02:00:00:00:00:01", "HeadUnit1,1", "550.10"),
            AirPlayIdentity("car", ByteArray(32)), "Car", emptyList(), PairVerify(Ed25519PrivateKeyParameters(SecureRandom()), "car") { null },
            CarPlayMediaEngine(host.sink!!), false, context = host)
        host.controller!!.activeSession = session
        host.controller!!.airPlayListener.onVideoFrameRendered(session)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("640,384,60", host.getSharedPreferences("carup_validated_video_profiles", Context.MODE_PRIVATE).getString("110:800x480|800,480,60", null))
    }
}
