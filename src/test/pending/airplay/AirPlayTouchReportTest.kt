package com.evvelin.xcertplay.airplay

import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceView
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.orchestration.SiriRequest
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * A receiver session (AirPlaySession with its CarPlayMediaEngine) on a loopback connection that the
 * iPhone's stand-in (stubs: IphoneAirPlaySender) opens. The stand-in only plays the phone's part;
 * every result checked here is the receiver's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AirPlayTouchReportTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val receiverKey = Ed25519PrivateKeyParameters(SecureRandom())
    private val events = Events()
    private lateinit var server: ServerSocket
    private lateinit var phone: IphoneAirPlaySender
    private lateinit var sink: AndroidMediaSink
    private lateinit var host: CarPlayHostActivity
    private val session = CompletableFuture<AirPlaySession>()

    /** What the session tells its listener, in order. */
    private class Events : AirPlaySessionListener {
        val seen = CopyOnWriteArrayList<String>()
        @Volatile var device: AirPlayDeviceInfo? = null

        override fun onCommand(airPlaySession: AirPlaySession, type: String, body: Map<String, Any?>) { seen += "command $type" }
        override fun onDebugLog(message: String) {}
        override fun onDeviceInfo(airPlaySession: AirPlaySession, deviceInfo: AirPlayDeviceInfo) { device = deviceInfo }
        override fun onHostUiRequested(airPlaySession: AirPlaySession) { seen += "host ui" }
        override fun onPeerStalled(airPlaySession: AirPlaySession, stalled: Boolean) { seen += "stalled $stalled" }
        override fun onRemoteControlMessage(airPlaySession: AirPlaySession, streamHandle: Long, message: Map<String, Any?>) {}
        override fun onSessionActive(airPlaySession: AirPlaySession) { seen += "active" }
        override fun onSessionEnded(airPlaySession: AirPlaySession) { seen += "ended" }
        override fun onTransportError(message: String) { seen += "transport $message" }
        override fun onVideoFrameRendered(airPlaySession: AirPlaySession) {}
        override fun onVideoPlaybackUiRequested(airPlaySession: AirPlaySession) {}
    }

    @Before
    fun start() {
        // An attached activity, not created: the sink needs only its application context.
        host = Robolectric.buildActivity(CarPlayHostActivity::class.java).get()
        sink = AndroidMediaSink(
            800, 480, false, false, false, 0, 0, host, 0,
            { _: Int, _: Boolean -> }, 0, { _: String -> }, { _: Boolean -> }, { _: Any? -> }, false, { _: Any? -> },
        )
        server = ServerSocket(0, 1, loopback)
        phone = IphoneAirPlaySender(loopback, server.localPort, receiverKey.generatePublicKey().encoded)
        Thread {
            val socket = server.accept()
            val display = AirPlayDisplayConfig(800, 480, null, null, 60, null, 0, null, null, null, null)
            val verify = PairVerify(receiverKey, RECEIVER_ID) { if (it == phone.pairingId) phone.publicKey else null }
            val s = AirPlaySession(
                socket,
                AirPlaySession.ListenerHolder(CarPlayVpnService.AirPlayAttachment(events) { }),
                AirPlayConfig("02:00:00:00:00:01", "HeadUnit1,1", "550.10"),
                AirPlayIdentity(RECEIVER_ID, receiverKey.generatePublicKey().encoded),
                "Car",
                listOf(display),
                verify,
                CarPlayMediaEngine(sink),
                false,
            )
            s.start()
            session.complete(s)
        }.start()
    }

    @After
    fun stop() {
        phone.close()
        session.getNow(null)?.close()
        server.close()
        host.airPlayCommandExecutor.shutdownNow()
    }

    /**
     * A tap on the projected picture reaches the phone as a touch report in the pixels of the
     * display that the touch device declares, then its release.
     */
    @Test
    fun tapOnThePictureArrivesAsATouchReportInDisplayPixels() {
        phone.startStreaming()
        val s = session.get(5, TimeUnit.SECONDS)
        waitUntil { s.eventSocket != null }
        host.activeAirPlaySession = s

        // The picture is shown at half the display's 800 x 480; a tap at its middle is (400, 240).
        val picture = SurfaceView(host).apply { layout(0, 0, 400, 240) }
        host.videoView = picture
        CarPlayHostActivity.handleTouch(host, picture, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 120f, 0))
        CarPlayHostActivity.handleTouch(host, picture, MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 200f, 120f, 0))
        waitUntil { phone.hidReports.size >= 2 }
        assertEquals(AirPlayHid.uuid(AirPlayHid.TOUCH), phone.hidReports[0].uuid)
        assertArrayEquals(byteArrayOf(0, 1, 0x90.toByte(), 1, 0xf0.toByte(), 0, 1, 0, 0, 0, 0, 0), phone.hidReports[0].report)
        assertArrayEquals(byteArrayOf(0, 0, 0x90.toByte(), 1, 0xf0.toByte(), 0, 1, 0, 0, 0, 0, 0), phone.hidReports[1].report)
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within 5 s: ${events.seen}")
            Thread.sleep(20)
        }
    }

    companion object {
        private const val RECEIVER_ID = "6B8C8A5E-0F4E-4E57-9B0A-3C1D2E4F5A6B"
    }
}
