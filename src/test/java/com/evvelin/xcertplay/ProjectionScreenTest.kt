package com.evvelin.xcertplay

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.view.KeyEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import com.evvelin.xcertplay.airplay.AirPlayConfig
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioFormat
import com.evvelin.xcertplay.airplay.AudioStreamId
import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import com.evvelin.xcertplay.airplay.AirPlayHid
import com.evvelin.xcertplay.airplay.AirPlayIdentity
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine
import com.evvelin.xcertplay.airplay.IphoneAirPlaySender
import com.evvelin.xcertplay.airplay.PairVerify
import com.evvelin.xcertplay.media.AudioChannel
import com.evvelin.xcertplay.media.VideoDecoder
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.network.WirelessHotspotBackend
import com.evvelin.xcertplay.network.WirelessHotspotInfo
import com.evvelin.xcertplay.orchestration.CarPlayStatus
import com.evvelin.xcertplay.orchestration.SetupProblem
import com.evvelin.xcertplay.standin.IphoneUsbStandIn
import com.evvelin.xcertplay.standin.StandInVpnBuilderShadow
import java.io.IOException
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.carup.car.R
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowVpnService

/**
 * The projection screen as it runs: the host starts its sink and controller for the display size,
 * and the iPhone (its AirPlay sender stand-in) connects a session on loopback that reports to the
 * controller's session listener, as the controller's AirPlay listener does for each connection.
 */
@RunWith(BorrowedNamesTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w800dp-h480dp-land-mdpi")
class ProjectionScreenTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val receiverKey = Ed25519PrivateKeyParameters(SecureRandom())
    private lateinit var screen: ActivityController<CarPlayHostActivity>
    private lateinit var host: CarPlayHostActivity
    private lateinit var server: ServerSocket
    private lateinit var phone: IphoneAirPlaySender
    @Volatile private var session: AirPlaySession? = null

    @Before
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The wired VPN is already consented to.
        ShadowVpnService.setPrepareResult(null)
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(65536, 65536) { _, out -> out.put(ByteArray(16)) })
        screen = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        host = screen.get()
        idle(1_000)
        server = ServerSocket(0, 1, loopback)
        phone = IphoneAirPlaySender(loopback, server.localPort, receiverKey.generatePublicKey().encoded)
        val controller = host.controller!!
        val sink = host.sink!!
        Thread {
            val socket = runCatching { server.accept() }.getOrNull() ?: return@Thread
            val verify = PairVerify(receiverKey, RECEIVER_ID) { if (it == phone.pairingId) phone.publicKey else null }
            AirPlaySession(
                socket, AirPlaySession.ListenerHolder(CarPlayVpnService.AirPlayAttachment(controller.airPlayListener) { }),
                AirPlayConfig("02:00:00:00:00:01", "HeadUnit1,1", "550.10"),
                AirPlayIdentity(RECEIVER_ID, receiverKey.generatePublicKey().encoded), "Car",
                listOf(AirPlayDisplayConfig(800, 480, null, null, 60, null, 0, null, null, null, null)),
                verify, CarPlayMediaEngine(sink), false, context = host,
            ).also { session = it }.start()
        }.start()
    }

    @After
    fun stop() {
        phone.close()
        session?.close()
        server.close()
        screen.pause().stop().destroy()
    }

    /** The system gives the video view its surface, as SurfaceView does once it is on screen. */
    private fun giveSurface(view: SurfaceView, surface: Surface) {
        val holder = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, m, _ ->
            if (m.name == "getSurface") surface else null
        } as SurfaceHolder
        shadowOf(view).fakeSurfaceHolder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    @Test
    fun framesFromThePhoneShowThePictureAndClearTheFirstPictureWatch() {
        assertEquals(CarPlayHostActivity.DisplaySize(800, 480), host.activeDisplaySize)
        assertEquals(View.VISIBLE, host.connectionPanel!!.visibility)
        giveSurface(host.videoView!!, Surface(SurfaceTexture(0)))
        idle(0)
        assertTrue(host.sink!!.mainPicture.hasSurface)
        // As after a quiet decoder rebuild: the session tells the screen when the picture is back.
        host.quietRebuildSince = android.os.SystemClock.elapsedRealtime()

        phone.startStreaming()
        waitUntil { host.activeAirPlaySession != null }
        assertNotNull(host.firstFrameWatch)
        waitUntil { host.sink!!.mainPicture.rendered }
        waitUntil { host.quietRebuildSince == 0L }
        idle(1_000)
        assertNull(host.firstFrameWatch)
        assertEquals(View.GONE, host.connectionPanel!!.visibility)
        assertTrue(ConnectionSteps.Ev.PICTURE in ConnectionProgress.state.evidence)
        // A problem that clears once the picture shows gives the panel way to it.
        host.showProblem(SetupProblem.IPHONE_TRUST_PENDING, null)
        host.clearProblem()
        assertEquals(View.GONE, host.connectionPanel!!.visibility)
    }

    /**
     * The phone's media audio plays and holds the focus; a navigation prompt over it is mixed in,
     * and once alone it asks for the focus that ducks the car's own sound; a call takes the main
     * focus and the call mode, and gives the mode back when its stream ends.
     */
    @Test
    fun mediaTakesTheFocusNavigationDucksAndACallTakesTheCallModeBack() {
        val written = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.addAndGet(data.size) }
        val audio = host.getSystemService(AudioManager::class.java)!!
        phone.connect()
        phone.pairVerify()
        phone.setupSession()
        phone.setupAudio(102)
        phone.record()
        phone.sendAudio(200, 102)
        val machine = host.sink!!.audioFocusCoordinator.machine
        waitUntil { machine.held == AudioChannel.MEDIA && written.get() > 0 }
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).lastAudioFocusRequest.durationHint)

        phone.setupAudio(101, "default")
        phone.sendAudio(50, 101)
        waitUntil { host.sink!!.audioRenderers.keys.any { it.type == 101 } }
        phone.teardown(102)
        waitUntil { machine.navigationHeld }
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).lastAudioFocusRequest.durationHint)

        phone.setupAudio(100, "telephony")
        phone.sendAudio(50, 100)
        waitUntil { audio.mode == AudioManager.MODE_IN_CALL && machine.held == AudioChannel.PHONE }
        phone.teardown(100)
        waitUntil { audio.mode == AudioManager.MODE_NORMAL && machine.held == null }
    }

    /**
     * A call's input stream records the car's microphone from its first packet on and sends it to
     * where the phone's packets come from, as Opus frames sealed with the stream key.
     */
    @Test
    fun aCallStreamSendsTheMicrophoneToThePhone() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int = size.also { Thread.sleep(10) }
        })
        phone.connect()
        phone.pairVerify()
        phone.setupSession()
        phone.setupAudio(100, "telephony", input = true)
        phone.record()
        phone.sendAudio(5, 100)
        waitUntil { phone.microphoneFrames.get() >= 3 }
        phone.teardown(100)
        waitUntil { host.sink!!.microphoneUplinks.isEmpty() }
    }

    /** With a second display, the phone's cluster stream (111) is decoded onto a presentation there. */
    @Test
    fun theClusterStreamShowsOnTheSecondDisplay() {
        ShadowDisplayManager.addDisplay("w1280dp-h480dp", 2 /* Display.TYPE_EXTERNAL: a presentation display */)
        phone.connect()
        phone.pairVerify()
        phone.setupSession()
        phone.setupScreen(111)
        phone.record()
        waitUntil { host.genericCluster != null }
        val surface = Surface(SurfaceTexture(0))
        giveSurface(surfaceViewIn(host.genericCluster!!.window!!.decorView), surface)
        assertEquals(surface, host.sink!!.surfaces[111])
        assertEquals(View.GONE, host.genericCluster!!.waitingLabel!!.visibility)
        phone.sendScreenFrames(3, 111)
        waitUntil { (host.sink!!.videoDecoders[111] as VideoDecoder?)?.lastReleaseMs?.let { it >= 0 } == true }
        // The main picture is another stream: the cluster's frames do not count for it.
        assertFalse(host.sink!!.mainPicture.rendered)
        // The system takes the surface when the cluster display goes: the presentation hands on null.
        val holder = shadowOf(surfaceViewIn(host.genericCluster!!.window!!.decorView)).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
    }

    /** On a BYD head unit the cluster stream goes to the cluster display of the theme picked in the settings. */
    @Test
    fun theClusterStreamGoesToTheBydDisplayOfThePickedTheme() {
        ShadowBuild.setFingerprint("BYD-AUTO/IVI/IVI:13/TP1A.220624.014/eng.build20260722.221155:user/release-keys")
        for (n in 0..1) shadowOf(host.getSystemService(DisplayManager::class.java)!!.getDisplay(ShadowDisplayManager.addDisplay("w1280dp-h480dp", 2)))
            .setName("shared_fission_bg_XDJAScreenProjection_$n")
        host.getSharedPreferences("diplay_cluster_layout", Context.MODE_PRIVATE).edit().putString("theme", "SCENARIO").commit()
        phone.connect()
        phone.pairVerify()
        phone.setupSession()
        phone.setupScreen(111)
        phone.record()
        waitUntil { host.clusterPresentation != null }
        assertEquals("shared_fission_bg_XDJAScreenProjection_1", host.clusterPresentation!!.display.name)
    }

    private fun surfaceViewIn(v: View): SurfaceView =
        v as? SurfaceView ?: (0 until (v as ViewGroup).childCount).firstNotNullOf { i ->
            runCatching { surfaceViewIn(v.getChildAt(i)) }.getOrNull()
        }

    /** A wheel's media key (a MEDIA_BUTTON broadcast) reaches the phone as a press and release of its media buttons. */
    @Test
    fun aWheelMediaKeyReachesThePhone() {
        phone.startStreaming()
        waitUntil { host.activeAirPlaySession?.eventSocket != null }
        val next = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        WheelMediaButtonReceiver().onReceive(host, next)
        waitUntil { phone.hidReports.size >= 2 }
        assertEquals(AirPlayHid.uuid(AirPlayHid.MEDIA_BUTTONS), phone.hidReports[0].uuid)
        assertEquals(listOf(0x02, 0x00), phone.hidReports.map { it.report.single().toInt() })
    }

    /** "All steps" on the waiting panel lists the connection's steps by name, and hides them again. */
    @Test
    fun allStepsListsTheSteps() {
        fun allSteps(): View {
            val found = ArrayList<View>()
            fun walk(v: View) {
                if (v is TextView && v.isShown && v.text.toString() == host.getString(R.string.row_all_steps)) found.add(v)
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(host.window.decorView)
            return found.first()
        }
        // The wired attempt has begun (a new attempt starts a fresh checklist).
        waitUntil { ConnectionProgress.state.phase != ConnectionProgress.Phase.IDLE && !ConnectionProgress.state.wireless }
        idle(100)
        val steps = host.resources.getStringArray(R.array.steps_wired).toList()
        assertFalse(shownTexts().containsAll(steps))
        allSteps().performClick()
        idle(100)
        assertTrue(shownTexts().containsAll(steps))
        allSteps().performClick()
        idle(100)
        assertFalse(shownTexts().containsAll(steps))
    }

    /** "Wi-Fi details" opens the Wi-Fi card of the car's Wi-Fi: its name and QR code, its password once shown. */
    @Test
    fun wifiDetailsOpenTheWifiCard() {
        waitUntil { ConnectionProgress.state.phase != ConnectionProgress.Phase.IDLE && !ConnectionProgress.state.wireless }
        host.controller!!.hotspotInfo = WirelessHotspotInfo("CarUp-5G", "secret-pass", Iap2WirelessSecurity.WPA_WPA2, 36, 5180, null, "p2p0", null, "5 GHz", WirelessHotspotBackend.WIFI_P2P)
        host.wirelessEnabled = true
        host.renderPanelRow()
        shownText(host.getString(R.string.host_quick_wifi_qr)).performClick()
        idle(100)
        assertTrue(shownTexts().any { it.endsWith(": CarUp-5G") })
        assertFalse(shownTexts().any { "secret-pass" in it })
        shownText(host.getString(R.string.wifi_card_title))
        shownText(host.getString(R.string.show_password)).performClick()
        idle(100)
        assertTrue(shownTexts().any { it.endsWith(": secret-pass") })
    }

    private fun shownText(text: String): View {
        val found = ArrayList<View>()
        fun walk(v: View) {
            if (v.isShown && ((v as? TextView)?.text?.toString() == text || v.contentDescription?.toString() == text)) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(host.window.decorView)
        return found.first()
    }

    /** A wheel key learned as the knob's select presses the knob device while held, then lets go. */
    @Test
    fun aLearnedKnobKeyPressesTheKnob() {
        SteeringWheelKeys.install(mapOf(WheelAction.KNOB_SELECT to KeyEvent.KEYCODE_BUTTON_1))
        try {
            phone.startStreaming()
            waitUntil { host.activeAirPlaySession?.eventSocket != null }
            val receiver = WheelMediaButtonReceiver()
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                receiver.onReceive(host, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_BUTTON_1)))
                val sent = if (action == KeyEvent.ACTION_DOWN) 1 else 2
                waitUntil { phone.hidReports.count { it.uuid == AirPlayHid.uuid(AirPlayHid.KNOB) } >= sent }
            }
        } finally {
            SteeringWheelKeys.install(emptyMap<WheelAction, Int>())
        }
        val knob = phone.hidReports.filter { it.uuid == AirPlayHid.uuid(AirPlayHid.KNOB) }.map { it.report.toList() }
        assertEquals(listOf(listOf<Byte>(1, 0, 0, 0), listOf<Byte>(0, 0, 0, 0)), knob)
    }

    /**
     * Learned keys that come as window events: F2 as Next reaches the phone's media buttons, and
     * the answer and hang-up keys press and let go of its telephony buttons (hook switch, drop).
     */
    @Test
    fun learnedWindowKeysReachThePhoneAndAnswerAndHangUpAreTelephonyButtons() {
        SteeringWheelKeys.install(mapOf(WheelAction.NEXT to KeyEvent.KEYCODE_F2, WheelAction.ANSWER to KeyEvent.KEYCODE_F3, WheelAction.HANG_UP to KeyEvent.KEYCODE_F4))
        try {
            phone.startStreaming()
            waitUntil { host.activeAirPlaySession?.eventSocket != null }
            for ((n, code) in listOf(KeyEvent.KEYCODE_F2, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F4).withIndex()) {
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) assertTrue(host.dispatchKeyEvent(KeyEvent(action, code)))
                waitUntil { phone.hidReports.size >= 2 * (n + 1) }
            }
        } finally {
            SteeringWheelKeys.install(emptyMap<WheelAction, Int>())
        }
        fun reports(id: Int) = phone.hidReports.filter { it.uuid == AirPlayHid.uuid(id) }.map { it.report.single().toInt() }
        assertEquals(listOf(0x02, 0x00), reports(AirPlayHid.MEDIA_BUTTONS))
        assertEquals(listOf(0x01, 0x00, 0x04, 0x00), reports(AirPlayHid.TELEPHONY_BUTTONS))
    }

    /** The wheel's Siri key asks the phone for Siri while held: press, then release. */
    @Test
    fun theWheelSiriKeyAsksThePhoneForSiri() {
        phone.startStreaming()
        waitUntil { host.activeAirPlaySession?.eventSocket != null }
        val receiver = WheelMediaButtonReceiver()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            receiver.onReceive(host, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.KEYCODE_VOICE_ASSIST)))
            waitUntil { phone.commands.count { it["type"] == "requestSiri" } > (if (action == KeyEvent.ACTION_DOWN) 0 else 1) }
        }
        val siri = phone.commands.filter { it["type"] == "requestSiri" }.map { (it["params"] as Map<*, *>)["siriAction"] }
        assertEquals(listOf(2L, 3L), siri.map { (it as Number).toLong() })
    }

    /** The music buffer saved in Settings (500 ms) is the cushion that the music output fills before it plays. */
    @Test
    fun theMusicOutputPlaysOnceTheSavedMusicBufferIsFilled() {
        val written = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.addAndGet(data.size) }
        AirPlayPersistence.prefs(host).edit().putInt("media_buffer_ms", 500).putInt("media_audio_channel", 4).commit()
        host.restartCarPlay("music buffer")
        waitUntil { host.sink != null }
        val music = host.sink!!.audioRenderer(AudioStreamId(102, "media"), AudioFormat(AudioCodecKind.LPCM, 48000, 2, 96, "media"), null)
        assertEquals(4, music.selection.streamType)
        music.started = true
        music.thread.start()
        // 400 ms of 48 kHz stereo wait in the track; the next 100 ms fill the cushion.
        repeat(4) { music.offer(ByteArray(19_200)) }
        waitUntil { written.get() == 76_800 }
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, music.track!!.playState)
        music.offer(ByteArray(19_200))
        waitUntil { music.track!!.playState == AudioTrack.PLAYSTATE_PLAYING }
    }

    /**
     * A volume key on the projection is the system's until the phone's music plays; then it steps
     * the music's own stream (MusicVolumeControl) and is taken.
     */
    @Test
    fun aVolumeKeyIsTakenForTheMusicStreamWhileMusicPlays() {
        val up = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        assertFalse(host.dispatchKeyEvent(up))
        phone.connect()
        phone.pairVerify()
        phone.setupSession()
        phone.setupAudio(102)
        phone.record()
        // The phone keeps the music coming (a little faster than it plays) until the phone closes.
        Thread { runCatching { while (true) { phone.sendAudio(20, 102); Thread.sleep(100) } } }.apply { isDaemon = true }.start()
        // Taken once the music plays (the renderer may still be filling its buffer at first).
        waitUntil { host.dispatchKeyEvent(up) }
    }

    /** A session whose picture never comes: after 30 s the waiting panel tells why, with the code. */
    @Test
    fun noPictureInTimeShowsItsCode() {
        phone.connect()
        phone.pairVerify()
        phone.setupSession()
        phone.record()
        waitUntil { host.firstFrameWatch != null }
        idle(32_000)
        assertTrue(shownTexts().any { it.startsWith("WD-23-NODATA") })
        // Key frames were asked of the phone meanwhile (at 10 s and 20 s).
        waitUntil { phone.commands.count { it["type"] == "forceKeyFrame" } >= 2 }
    }

    /** The phone goes away: the panel shows the loss with its code, and Try again starts anew. */
    @Test
    fun aLostLinkShowsItsCodeAndTryAgainStartsAgain() {
        phone.startStreaming()
        waitUntil { host.activeAirPlaySession != null }
        val generation = host.restartGeneration
        phone.close()
        waitUntil { host.setupProblem != null }
        assertTrue(shownTexts().any { it.startsWith("WD-USB-LEFT") })
        assertEquals(View.VISIBLE, host.connectionPanel!!.visibility)
        button(host.getString(SetupProblemText.Action.TRY_AGAIN.label)).performClick()
        idle(0)
        assertTrue(host.restartGeneration > generation)
    }

    /** A setting applied on the home screen (the cluster screen) restarts the running session with it. */
    @Test
    fun anAppliedSettingRestartsTheRunningSession() {
        phone.startStreaming()
        waitUntil { host.activeAirPlaySession != null }
        val generation = host.restartGeneration
        host.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putBoolean("auto_connect", false).commit()
        val home = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        DiPlayActivityClickAction(home, 2).invoke()
        assertTrue(host.restartGeneration > generation)
    }

    /**
     * The wired no-TCP ladder's give-up shows its code with the problem's title, the reason with
     * what was seen and the next step, and stops the automatic retries.
     */
    @Test
    fun theWiredNoTcpGiveUpShowsItsCodeAndStopsRetrying() {
        val giveUp = "The iPhone did not open the wired CarPlay connection (FIRST_TCP_TIMEOUT) (after 36s; " +
            "startupRetries=3; ncm in=0 out=0; re-plug the iPhone)"
        CarPlayHostActivityCallback(host, host.restartGeneration, 0).invoke(CarPlayStatus.Failed(giveUp, false))
        idle(0)
        assertTrue(shownTexts().contains("WD-21-NO-TCP · Wired CarPlay connection timed out"))
        assertTrue(shownTexts().any { it.startsWith("wired: NCM/VPN up") && it.endsWith("($giveUp)\nUnplug the iPhone and plug it in again.") })
        assertTrue(host.wiredRetryStopped)
    }

    /** A tun of the closed VPN that does not go: the next establish fails, and the screen shows its code. */
    @Test
    @Config(shadows = [StandInVpnBuilderShadow::class])
    fun aTunThatDoesNotGoFailsTheNextTunnelWithItsCode() {
        val vpn = Robolectric.buildService(CarPlayVpnService::class.java).create().get()
        var tuns = setOf("tun0")
        vpn.tunInterfaces = { tuns }
        val link = CarPlayVpnService.TunnelCandidate("usb", InetAddress.getByName("fe80::1"), 64)
        vpn.establishTunnel(link, InetAddress.getByName("fe80::"), 64)
        tuns = setOf("tun0", "tun1")
        synchronized(vpn) { vpn.releaseLocked(true) }
        StandInVpnBuilderShadow.busy = true
        val stuck = assertThrows(IOException::class.java) { vpn.establishTunnel(link, InetAddress.getByName("fe80::"), 64) }
        // The controller's run ends with it as its failure.
        CarPlayHostActivityCallback(host, host.restartGeneration, 0).invoke(CarPlayStatus.Failed(stuck.message!!, false))
        idle(0)
        assertTrue(shownTexts().any { it.startsWith("WD-14-TUN-STUCK") })
    }

    /**
     * The iPhone's USB held by another app: Try again first tries to free it (root is refused
     * here), and the problem comes back with what the takeover found.
     */
    @Test
    fun tryAgainOnAUsbHeldByAnotherAppTriesToFreeIt() {
        shadowOf(host.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(IphoneUsbStandIn().device, true)
        val held = "USB interface 0 could not be claimed: held by another app or a kernel driver (USB_HELD)"
        CarPlayHostActivityCallback(host, host.restartGeneration, 0).invoke(CarPlayStatus.Failed(held, false))
        idle(0)
        assertTrue(shownTexts().any { it.startsWith("WD-06-USB-HELD") })
        button(host.getString(SetupProblemText.Action.TRY_AGAIN.label)).performClick()
        waitUntil { host.logLines.any { it.second.startsWith("usb takeover (#282) result: ") } }
        assertEquals(SetupProblem.USB_HELD_BY_APP, host.setupProblem)
        assertTrue(shownTexts().any { it.contains("(The iPhone's USB device is held by another app (USB_HELD): ") })
    }

    /**
     * Back in front, a session whose picture shows no frame (its first-picture watch over) is
     * checked again on a timer once the surface has come: the phone is asked for a key frame.
     */
    @Test
    fun aPictureWithoutAFrameIsCheckedOnATimerAfterResume() {
        phone.connect()
        phone.pairVerify()
        phone.setupSession()
        phone.record()
        waitUntil { host.activeAirPlaySession != null }
        host.firstFrameWatch = null
        screen.pause().resume()
        giveSurface(host.videoView!!, Surface(SurfaceTexture(0)))
        idle(5_000)
        waitUntil { phone.commands.any { it["type"] == "forceKeyFrame" } }
        assertTrue(host.logLines.any { it.second == "picture check (timer): no frame shown; asking for a key frame" })
    }

    /** A refused VPN consent shows its code; its button switches to wireless. */
    @Test
    fun aRefusedConsentShowsItsCodeAndOffersWireless() {
        // The system sheet's answer, as the activity result callback gives it.
        CarPlayHostActivityCallbacks(host, 1).onActivityResult(ActivityResult(Activity.RESULT_CANCELED, null))
        assertTrue(shownTexts().any { it.startsWith("WD-14-VPN-DENY") })
        button(host.getString(SetupProblemText.Action.USE_WIRELESS.label)).performClick()
        assertTrue(host.wirelessEnabled)
        assertTrue(host.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).getBoolean("wireless_enabled", false))
        assertNull(host.setupProblem)
    }

    private fun shownTexts(): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(host.window.decorView)
        return out
    }

    private fun button(text: String): Button {
        val found = ArrayList<Button>()
        fun walk(v: View) {
            if (v is Button && v.visibility == View.VISIBLE && v.text.toString() == text) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(host.window.decorView)
        return found.single()
    }

    /** Runs the main looper's work due within [ms], waiting for what worker threads posted. */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within 5 s")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    companion object {
        private const val RECEIVER_ID = "6B8C8A5E-0F4E-4E57-9B0A-3C1D2E4F5A6B"
    }
}
