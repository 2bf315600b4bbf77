package com.evvelin.xcertplay.airplay

import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.SurfaceView
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.CarPlayHostActivityCallback
import com.evvelin.xcertplay.ConnectionProgress
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.BorrowedNamesTestRunner
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.network.CarPlayBonjour
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.network.serviceName
import com.renbedor.v11.CarBluetoothAudio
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
import org.robolectric.RuntimeEnvironment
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
@RunWith(BorrowedNamesTestRunner::class)
@Config(application = android.app.Application::class)
class AirPlaySessionPhoneTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val receiverKey = Ed25519PrivateKeyParameters(SecureRandom())
    private val events = Events()
    private lateinit var server: ServerSocket
    private lateinit var phone: IphoneAirPlaySender
    private lateinit var sink: AndroidMediaSink
    private lateinit var host: CarPlayHostActivity
    private lateinit var controller: CarPlayController
    private val session = CompletableFuture<AirPlaySession>()

    /**
     * What the session tells its listener, in order; each event then goes on to [next], the
     * controller's listener, which hands it to the projection screen's session events.
     */
    private class Events : AirPlaySessionListener {
        val seen = CopyOnWriteArrayList<String>()
        @Volatile var device: AirPlayDeviceInfo? = null
        lateinit var next: AirPlaySessionListener

        override fun onCommand(airPlaySession: AirPlaySession, type: String, body: Map<String, Any?>) { seen += "command $type"; next.onCommand(airPlaySession, type, body) }
        override fun onDebugLog(message: String) = next.onDebugLog(message)
        override fun onDeviceInfo(airPlaySession: AirPlaySession, deviceInfo: AirPlayDeviceInfo) { device = deviceInfo; next.onDeviceInfo(airPlaySession, deviceInfo) }
        override fun onHostUiRequested(airPlaySession: AirPlaySession) { seen += "host ui"; next.onHostUiRequested(airPlaySession) }
        override fun onPeerStalled(airPlaySession: AirPlaySession, stalled: Boolean) { seen += "stalled $stalled"; next.onPeerStalled(airPlaySession, stalled) }
        override fun onRemoteControlMessage(airPlaySession: AirPlaySession, streamHandle: Long, message: Map<String, Any?>) =
            next.onRemoteControlMessage(airPlaySession, streamHandle, message)
        override fun onSessionActive(airPlaySession: AirPlaySession) { seen += "active"; next.onSessionActive(airPlaySession) }
        override fun onSessionEnded(airPlaySession: AirPlaySession) { seen += "ended"; next.onSessionEnded(airPlaySession) }
        override fun onTransportError(message: String) { seen += "transport $message"; next.onTransportError(message) }
        override fun onVideoFrameRendered(airPlaySession: AirPlaySession) = next.onVideoFrameRendered(airPlaySession)
        override fun onVideoPlaybackUiRequested(airPlaySession: AirPlaySession) = next.onVideoPlaybackUiRequested(airPlaySession)
    }

    /** What the audio tracks were given to play. */
    private val played = ByteArrayOutputStream()
    private val trackData = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(played) { played.write(data) } }

    @Before
    fun start() {
        ShadowAudioTrack.addAudioDataListener(trackData)
        // An attached activity, not created: the sink needs only its application context.
        host = Robolectric.buildActivity(CarPlayHostActivity::class.java).get()
        sink = AndroidMediaSink(
            800, 480, false, false, false, 0, 0, host, 0,
            { _: Int, _: Boolean -> }, 0, { _: String -> }, { _: Boolean -> }, { _: Any? -> }, false, { _: Any? -> },
        )
        // A wired attempt's controller (not started) between the session and the projection screen.
        val generation = host.restartGeneration
        controller = CarPlayController(
            host, false, 800, 480, 60, false, sink, host.SessionEvents(generation), CarPlayHostActivityCallback(host, generation, 0),
        )
        events.next = controller.airPlayListener
        ConnectionProgress.stopped()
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
                context = host,
            )
            s.start()
            session.complete(s)
        }.start()
    }

    @After
    fun stop() {
        ShadowAudioTrack.removeAudioDataListener(trackData)
        phone.close()
        session.getNow(null)?.close()
        server.close()
        host.airPlayCommandExecutor.shutdownNow()
        PeerHeartbeat.testSilenceUntilMs = 0L
    }

    /** GET /info to RECORD: the session verifies the phone, takes its details and plays its streams. */
    @Test
    fun sessionAgainstThePhoneReachesStreaming() {
        phone.startStreaming()
        val s = session.get(5, TimeUnit.SECONDS)

        assertEquals(RECEIVER_ID, phone.info["pi"])
        assertEquals(phone.pairingId, s.pairVerify.peerId)
        assertNotNull(s.cipher)
        assertEquals(phone.deviceId, events.device?.deviceId)
        assertEquals(phone.model, events.device?.model)
        waitUntil { "active" in events.seen }
        assertEquals(setOf("screen110", "audio100"), s.activeStreams.toSet())
        // The projection screen takes the session as its own and the status row reads connected.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(s, host.activeAirPlaySession)
        assertEquals(ConnectionProgress.Phase.CONNECTED, ConnectionProgress.state.phase)

        // The screen stream opened the sealed packets: the codec record's size, then three frames.
        waitUntil { s.media.streams.values.any { it.type == 110 && it.frames == 3L } }
        assertEquals(kotlin.Pair(128, 72), sink.videoSizes[110])
        assertTrue(sink.videoDecoders.containsKey(110))
        // The audio stream opened its packets and its renderer plays them: the phone's tone (LPCM
        // in network byte order) reaches the track as little-endian 16-bit samples.
        waitUntil { sink.audioRenderers.containsKey(AudioStreamId(100, "default")) }
        waitUntil { synchronized(played) { played.size() } >= 352 * 4 }
        val samples = ByteBuffer.wrap(synchronized(played) { played.toByteArray() }).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        for (i in 0 until 352) {
            assertEquals((Math.sin(2 * Math.PI * 440.0 * i / 48000) * 8000).toInt().toShort(), samples.get(2 * i))
        }

        phone.teardown(110)
        waitUntil { s.activeStreams == setOf("audio100") }
        phone.teardown()
        waitUntil { s.activeStreams.isEmpty() }
        assertFalse(s.closed.get())
    }

    /** CarPlay audio over the car's Bluetooth, switched on in Settings, gives its features in /info and in Bonjour. */
    @Test
    fun carBluetoothAudioGivesItsFeaturesInInfoAndBonjour() {
        host.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putBoolean("car_bluetooth_audio", true).commit()
        assertEquals(CarBluetoothAudio.infoFeatures(true), phone.connect()["features"])
        val config = AirPlayConfig("02:00:00:00:00:01", "HeadUnit1,1", "550.10")
        val nsd = shadowOf(host.getSystemService(NsdManager::class.java))
        val announced = NsdServiceInfo().apply { serviceName = serviceName(config); serviceType = CarPlayBonjour.AIRPLAY_TYPE }
        CarPlayBonjour(host, config, AirPlayIdentity(RECEIVER_ID, ByteArray(32)), "127.0.0.1", null) { _, _ -> }.use {
            it.start()
            assertEquals(CarBluetoothAudio.bonjourFeatures(true), String(nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(announced))!!.attributes["features"]!!))
        }
    }

    /** The CarPlay dock position saved in Settings (driver's side) is the main display's status bar edge in /info. */
    @Test
    fun theSavedDockPositionIsTheMainDisplaysEdge() {
        host.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit().putInt("carplay_dock_position", 2).commit()
        val main = (phone.connect()["displays"] as List<*>)[0] as Map<*, *>
        assertEquals(2L, ((main["viewAreas"] as List<*>)[0] as Map<*, *>)["viewAreaStatusBarEdge"])
    }

    /**
     * The car's commands and input go out sealed on the event channel and the phone opens them: a
     * Siri press, the app's dark appearance as night mode (the projection screen follows it), a
     * knob report, and a tap on the projected picture as a touch report in the display's pixels.
     */
    @Test
    fun commandsAndInputArriveEncryptedAndOpenOnThePhone() {
        phone.startStreaming()
        val s = session.get(5, TimeUnit.SECONDS)
        waitUntil { s.eventSocket != null }
        assertNotNull(s.eventCipher)
        shadowOf(Looper.getMainLooper()).idle()

        SiriRequest(true).invoke(s)
        val siri = phone.awaitCommand("requestSiri", 5000)
        assertEquals(2L, (siri!!["params"] as Map<*, *>)["siriAction"])

        host.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putString("appearance", "dark").commit()
        host.refreshAppearance()
        waitUntil { phone.commands.any { it["type"] == "setNightMode" && (it["params"] as Map<*, *>)["nightMode"] == true } }

        val knob = AirPlayKnobState(select = true, wheel = -2)
        assertTrue(s.sendKnob(knob))
        waitUntil { phone.hidReports.isNotEmpty() }
        assertEquals(AirPlayHid.uuid(AirPlayHid.KNOB), phone.hidReports[0].uuid)
        assertArrayEquals(knob.report(), phone.hidReports[0].report)

        // The picture is shown at half the display's 800 x 480; a tap at its middle is (400, 240).
        val picture = SurfaceView(host).apply { layout(0, 0, 400, 240) }
        host.videoView = picture
        CarPlayHostActivity.handleTouch(host, picture, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 120f, 0))
        CarPlayHostActivity.handleTouch(host, picture, MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 200f, 120f, 0))
        waitUntil { phone.hidReports.size >= 3 }
        assertEquals(AirPlayHid.uuid(AirPlayHid.TOUCH), phone.hidReports[1].uuid)
        assertArrayEquals(byteArrayOf(0, 1, 0x90.toByte(), 1, 0xf0.toByte(), 0, 1, 0, 0, 0, 0, 0), phone.hidReports[1].report)
        assertArrayEquals(byteArrayOf(0, 0, 0x90.toByte(), 1, 0xf0.toByte(), 0, 1, 0, 0, 0, 0, 0), phone.hidReports[2].report)
    }

    /**
     * The control loop answers a request it has no handler for with 404 and one whose body its
     * handler cannot read with 500, and goes on reading: the next request is answered.
     */
    @Test
    fun unknownAndMalformedRequestsAreAnsweredAndTheSessionReadsOn() {
        Socket(loopback, server.localPort).use { raw ->
            fun ask(request: String): String {
                raw.getOutputStream().apply { write(request.toByteArray(Charsets.US_ASCII)); flush() }
                val head = StringBuilder()
                while (!head.endsWith("\r\n\r\n")) head.append(raw.getInputStream().read().toChar())
                val length = Regex("Content-Length: (\\d+)").find(head)!!.groupValues[1].toInt()
                raw.getInputStream().readNBytes(length)
                return head.lines().first()
            }
            assertEquals("RTSP/1.0 404 Not Found", ask("FETCH /nothing RTSP/1.0\r\nCSeq: 1\r\n\r\n"))
            assertEquals(
                "RTSP/1.0 500 Internal Server Error",
                ask("SETUP rtsp://car/1 RTSP/1.0\r\nCSeq: 2\r\nContent-Length: 3\r\n\r\nabc"),
            )
            assertEquals("RTSP/1.0 200 OK", ask("GET /info RTSP/1.0\r\nCSeq: 3\r\n\r\n"))
            assertFalse(session.get(5, TimeUnit.SECONDS).closed.get())
        }
    }

    /**
     * A phone that goes silent (no /feedback, no timing replies): a warning past 3 s, then the
     * session ends past 6 s and closes the phone's connections.
     */
    @Test
    fun silencePastTheThresholdsEndsTheSession() {
        phone.startStreaming()
        val s = session.get(5, TimeUnit.SECONDS)
        // The first /feedback arms the heartbeat.
        waitUntil { s.heartbeat.armed }
        phone.silent = true
        Thread.sleep(1500) // a /feedback already on its way is answered before the clock moves

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        waitUntil { "stalled true" in events.seen }
        assertFalse(s.closed.get())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        waitUntil { "ended" in events.seen }
        assertTrue(s.closed.get())
        // The projection screen drops the session and shows the loss as its problem.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, host.activeAirPlaySession)
        assertNotNull(host.setupProblem)
        assertTrue(phone.awaitEnded(5000))
        waitUntil { phone.eventChannelClosed }
    }

    /**
     * The liveness test hook, sent as a computer sends it: while its pause lasts the phone's
     * /feedback and timing replies do not count (the peer turns late), after it they count again.
     */
    @Test
    fun livenessTestPauseSilencesTheHeartbeatForItsTime() {
        phone.startStreaming()
        val s = session.get(5, TimeUnit.SECONDS)
        waitUntil { s.heartbeat.armed }
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent().setClassName(app, LivenessTestReceiver::class.java.name).putExtra("pauseMs", 5000))
        shadowOf(Looper.getMainLooper()).idle()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        waitUntil { "stalled true" in events.seen }
        Thread.sleep(1500) // the phone's /feedback of this second does not count yet
        assertFalse("stalled false" in events.seen)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        waitUntil { "stalled false" in events.seen }
        assertFalse(s.closed.get())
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
