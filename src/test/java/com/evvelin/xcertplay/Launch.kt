package com.evvelin.xcertplay

import android.app.Activity
import android.app.LocaleManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.net.Uri
import android.net.nsd.NsdServiceInfo
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LoopbackAdbDaemon
import com.evvelin.xcertplay.airplay.IphoneAirPlaySender
import com.evvelin.xcertplay.hud.BydAutoserviceStandIn
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.standin.Ch341BridgeStandIn
import com.evvelin.xcertplay.standin.IphoneIap2StandIn
import com.evvelin.xcertplay.standin.LockdownStandIn
import com.evvelin.xcertplay.standin.StandInVpnBuilderShadow
import com.evvelin.xcertplay.standin.StandInP2pChannelShadow
import com.evvelin.xcertplay.standin.StandInWifiP2pShadow
import com.evvelin.xcertplay.standin.StandInBluetoothDeviceShadow
import com.evvelin.xcertplay.standin.IphoneUsbStandIn
import com.evvelin.xcertplay.standin.MfiCoprocessorStandIn
import com.evvelin.xcertplay.standin.StandInUsbManagerShadow
import com.evvelin.xcertplay.standin.UsbBtDongle
import com.evvelin.xcertplay.standin.UsbBtDonglePhone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * The start, run only by the README's start command (not by the test run): Robolectric hosts the
 * app as Android does, the application class first, then the manifest's launcher activity through
 * its lifecycle. It goes through the steps in `-Dtap` (comma-separated, in order): a step
 * `type:TEXT` puts TEXT into the field that has focus (or the only empty field shown), `wait:N`
 * lets the app run N seconds, `touch:X:Y` touches the window and `key:NAME` presses a key; any
 * other step taps the view showing that text, content description or (empty field) hint. An activity of the app that a tap
 * starts is built through its lifecycle and the steps go on there; one that finishes gives the
 * screen back to the one below, with its result where that one asked for one. The system's image
 * picker returns the file of `-Dpick`. Where a tap changes the app's languages, the host's part follows
 * as on Android 13 and later: the configuration takes the language and the activity is recreated.
 * At the end it prints the texts on the screen and writes a PNG of the window to `-Dshot`
 * (default target/screen.png).
 */
@RunWith(BorrowedNamesTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [StandInUsbManagerShadow::class, StandInVpnBuilderShadow::class, StandInWifiP2pShadow::class, StandInP2pChannelShadow::class, StandInBluetoothDeviceShadow::class, TetheringShadow::class])
class Launch {
    /** The app's activities on screen, the top one last. */
    private val stack = ArrayList<ActivityController<out Activity>>()

    @Test
    fun start() {
        // -Dprefs=DIR: the app's shared preferences come from DIR before the app starts and go back there at the end.
        val prefs = System.getProperty("prefs")?.let { File(it).apply { mkdirs() } }
        val saved = File(RuntimeEnvironment.getTempDirectory().createIfNotExists("com.carup.car-dataDir").toFile(), "shared_prefs")
        prefs?.listFiles()?.forEach { it.copyTo(File(saved, it.name), true) }
        val app = RuntimeEnvironment.getApplication()
        // The system installs the manifest's content providers at start (Robolectric does not).
        Robolectric.setupContentProvider(UsbBtPairingPromptInstaller::class.java)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        main.setClassName(info.packageName, info.name)
        plugInStandIns()
        open(main)
        follow()
        for (step in (System.getProperty("tap") ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            if (step.startsWith("type:")) {
                type(step.removePrefix("type:"))
                continue
            }
            if (step.startsWith("touch:")) {
                // A finger down and up at x:y (pixels) on the top activity's window.
                val (x, y) = step.removePrefix("touch:").split(':').map { it.toFloat() }
                println("touch: $x, $y")
                val now = SystemClock.uptimeMillis()
                for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                    stack.last().get().window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
                }
                idle()
                continue
            }
            if (step.startsWith("key:")) {
                // A key press and release (a wheel or head-unit key), by its name: key:MEDIA_NEXT. A
                // media key that the activity leaves goes out as the head unit's MEDIA_BUTTON broadcast.
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + step.removePrefix("key:"))
                println("key: ${step.removePrefix("key:")}")
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    val event = KeyEvent(action, code)
                    if (!stack.last().get().dispatchKeyEvent(event) && KeyEvent.isMediaSessionKey(code)) {
                        val app = RuntimeEnvironment.getApplication()
                        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.packageName).putExtra(Intent.EXTRA_KEY_EVENT, event))
                    }
                }
                idle()
                continue
            }
            if (step == "replug") {
                // The iPhone's cable out and in again, with the system's detach and attach broadcasts.
                val phone = iphone ?: continue
                val old = phone.device
                phone.replug()
                println("replug: the iPhone")
                app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, old))
                app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, phone.device))
                idle()
                follow()
                continue
            }
            if (step.startsWith("wait:")) {
                println("wait: ${step.removePrefix("wait:")} s")
                waitForTheApp(step.removePrefix("wait:").toLongOrNull() ?: 0L)
                follow()
                continue
            }
            val view = roots().reversed().firstNotNullOfOrNull { find(it, step) }
            if (view == null) {
                println("tap: nothing shows \"$step\"")
                continue
            }
            println("tap: $step")
            val locales = appLocales()
            press(view)
            idle()
            if (appLocales() != locales) relocalize()
            follow()
        }
        waitForTheApp(System.getProperty("wait")?.toLongOrNull() ?: 0L)
        follow()
        senders.forEach { sender ->
            // By the device that the receiver's /info names for each report's uuid.
            val names = (sender.info["hidDevices"] as? List<*>).orEmpty().associate { (it as Map<*, *>)["uuid"] to it["name"] }
            val byDevice = sender.hidReports.groupingBy { names[it.uuid] ?: it.uuid }.eachCount().entries.joinToString { "${it.key}: ${it.value}" }
            println("stand-in: the iPhone got ${sender.hidReports.size} HID report(s)" + if (byDevice.isEmpty()) "" else " ($byDevice)")
            println("stand-in: the iPhone shows the car as ${sender.carIcon()}")
            println("stand-in: the iPhone read features 0x%x from /info".format(sender.info["features"]))
            (sender.info["displays"] as? List<*>)?.firstOrNull()?.let { it as Map<*, *>
                println("stand-in: the iPhone draws the car's screen at ${it["widthPixels"]}x${it["heightPixels"]}, ${it["maxFPS"]} fps")
                println("stand-in: the iPhone read the dock edge " + (((it["viewAreas"] as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("viewAreaStatusBarEdge") ?: "none"))
            }
        }
        // What the app's music output planned (its log line).
        ShadowLog.getLogsForTag("xcertplay-usb").filter { it.msg.startsWith("Audio: music output plan") }.forEach { println("app: ${it.msg}") }
        if (prefs != null) {
            // The pending writes reach the files, as when Android stops the app.
            ReflectionHelpers.callStaticMethod<Unit>(Class.forName("android.app.QueuedWork"), "waitToFinish")
            File(app.dataDir, "shared_prefs").listFiles()?.forEach { it.copyTo(File(prefs, it.name), true) }
        }
        stack.map { it.get() }.filterIsInstance<CarPlayHostActivity>().forEach { println("projection screen: last status ${it.lastStatus}") }
        // A projection screen under another page: whether its cover watch still ticks.
        stack.dropLast(1).map { it.get() }.filterIsInstance<CarPlayHostActivity>().forEach {
            println("projection screen behind: its cover watch " + if (it.coverWatch != null) "ticks" else "has stopped")
        }
        val top = roots()
        println("screen: ${stack.last().get().javaClass.simpleName}, ${top.size} window(s)")
        top.forEach { w -> w.display?.takeIf { it.displayId != 0 }?.let { println("  (a window on display ${it.name})") }; texts(w) }
        shoot(top, File(System.getProperty("shot") ?: "target/screen.png"))
    }

    /**
     * The devices of `-Diphone` and `-Ddongle` (stubs/.../standin): `-Diphone=wired` plugs the
     * iPhone into the car's USB (with the MFi chip behind its CH341 bridge), `-Diphone=wireless`
     * pairs an iPhone with the car's Bluetooth; `-Ddongle=on` plugs in a USB Bluetooth receiver,
     * `-Ddongle=phone` with a phone near it that connects once the receiver can be found (and the MFi chip).
     */
    private fun plugInStandIns() {
        val app = RuntimeEnvironment.getApplication()
        // The head unit's H.264 decoder (Robolectric's codec: it hands each input on as a frame),
        // listed in its codec list under its name as well, with what it plays: up to 1920x1080 at
        // level 4.2, in sizes of whole 16-pixel blocks (as some head units' decoders take them).
        // -Ddecoder=W: it claims them all but fails to configure a picture wider than W pixels, and
        // the stand-in iPhone draws its pictures at the size the car asks for (inputs up to 2 MB).
        val widest = System.getProperty("decoder")?.toInt()
        val avc = ShadowMediaCodec.CodecConfig(if (widest == null) 65536 else 1 shl 21, 65536, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: java.nio.ByteBuffer, out: java.nio.ByteBuffer) { out.put(ByteArray(16)) }
            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                require(widest == null || format.getInteger(MediaFormat.KEY_WIDTH) <= widest) { "no decoder configuration above $widest pixels wide" }
            }
        })
        ShadowMediaCodec.addDecoder("video/avc", avc)
        ShadowMediaCodec.addDecoder("c2.headunit.avc.decoder", avc)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.headunit.avc.decoder").setIsHardwareAccelerated(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply { setString("alignment", "16x16") })
                .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply { profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh; level = MediaCodecInfo.CodecProfileLevel.AVCLevel42 }))
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()).build())
        // The head unit's USB ports are a USB host (the stand-ins plug in there).
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true)
        // A second display (the car's cluster) for the phone's cluster stream.
        if (System.getProperty("cluster") == "on") ShadowDisplayManager.addDisplay("w1280dp-h480dp", 2)
        // -Dcluster=byd: a BYD head unit (its build) with its two cluster displays, the full map's (_0) and the side map's (_1).
        if (System.getProperty("cluster") == "byd") {
            ShadowBuild.setFingerprint("BYD-AUTO/IVI/IVI:13/TP1A.220624.014/eng.build20260722.221155:user/release-keys")
            for (n in 0..1) shadowOf(app.getSystemService(DisplayManager::class.java)!!.getDisplay(ShadowDisplayManager.addDisplay("w1280dp-h480dp", 2))).setName("shared_fission_bg_XDJAScreenProjection_$n")
        }
        val iphoneMode = System.getProperty("iphone")
        if (iphoneMode == "wired" || iphoneMode == "wireless" || iphoneMode == "unpaired" || System.getProperty("dongle") in setOf("phone", "held")) {
            // The system's part: the VPN consent given once before, the app's VPN service bound.
            ShadowVpnService.setPrepareResult(null)
            val vpn = Robolectric.buildService(CarPlayVpnService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CarPlayVpnService::class.java), vpn.onBind(Intent()))
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
            StandInUsbManagerShadow.plugIn(app, Ch341BridgeStandIn(MfiCoprocessorStandIn(0x11)), granted = true)
        }
        when (iphoneMode) {
            // The car's Bluetooth is on, with no iPhone paired (a saved one was unpaired since).
            "unpaired" -> shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            "wired" -> {
                val iphone = IphoneUsbStandIn().also { this.iphone = it }
                iphone.heldByApp = System.getProperty("usb") == "held"
                iphone.mux.listen(CARKIT_PORT) { synchronized(iap2Links) { IphoneIap2StandIn().start().also { iap2Links += it }.appSide } }
                // A new car is paired once the person taps Trust on the phone: the first request waits for that answer.
                LockdownStandIn(iphone.mux, mapOf("com.apple.carkit.service" to CARKIT_PORT)).pairAnswers += "PairingDialogResponsePending"
                StandInUsbManagerShadow.plugIn(app, iphone, granted = true)
                println("stand-in: iPhone on USB")
            }
            "wireless" -> {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                shadowOf(adapter).setEnabled(true)
                val phone = adapter.getRemoteDevice("F0:99:B6:12:34:56")
                shadowOf(phone).setName("iPhone")
                shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED)
                shadowOf(adapter).setBondedDevices(setOf(phone))
                // Each RFCOMM link that the app opens to the phone carries the phone's iAP2 over Bluetooth.
                // -Dp2p=busy: another app's Wi-Fi Direct group is up; -Dp2p=refused: the system answers
                // each group request busy; -Drfcomm=fail: no RFCOMM link opens.
                StandInWifiP2pShadow.otherGroup = System.getProperty("p2p") == "busy"
                StandInWifiP2pShadow.refused = System.getProperty("p2p") == "refused"
                StandInBluetoothDeviceShadow.answer = { socket ->
                    if (System.getProperty("rfcomm") == "fail") shadowOf(socket).setConnectException(java.io.IOException("read failed, socket might closed or timeout")).also { socket.close() }
                    val link = IphoneIap2StandIn(IphoneIap2StandIn.wireless(wifiRequests = 1)).start()
                    synchronized(iap2Links) { iap2Links += link }
                    val sink = shadowOf(socket).outputStreamSink
                    val feeder = shadowOf(socket).inputStreamFeeder
                    // A pipe also fails while the app's thread at the other end is gone; the link lasts while the socket is connected.
                    Thread({
                        val buffer = ByteArray(65535)
                        while (true) {
                            val n = runCatching { sink.read(buffer) }.getOrNull()
                            if (n == null && socket.isConnected) continue
                            if (n == null || n < 0) break
                            link.appSide.send(buffer.copyOf(n))
                        }
                        link.close()
                    }, "iphone-bt-in").apply { isDaemon = true }.start()
                    Thread({
                        while (true) {
                            val bytes = link.appSide.recv(65535, 1_000L) ?: continue
                            if (bytes.isEmpty()) break
                            while (runCatching { feeder.write(bytes); feeder.flush() }.isFailure) {
                                if (!socket.isConnected) return@Thread
                                Thread.sleep(50)
                            }
                        }
                    }, "iphone-bt-out").apply { isDaemon = true }.start()
                }
                println("stand-in: iPhone paired over Bluetooth")
            }
        }
        // The car's adbd on loopback (the port the app dials), with the app's key approved on the car
        // before; its shell answers the car's autoservice calls (battery, range, dashboard mode).
        runCatching {
            LoopbackAdbDaemon(listOf(AdbKeys.load(app).public), shell = BydAutoserviceStandIn()).start(5555)
            println("stand-in: the car's adbd on 127.0.0.1:5555")
        }.onFailure { println("stand-in: no car adbd (${it.message})") }
        when (System.getProperty("dongle")) {
            "on", "phone", "held" -> {
                val dongle = UsbBtDongle()
                // -Ddongle=held: the head unit's Bluetooth driver keeps the receiver (no claim, even with force).
                dongle.refuseClaim = System.getProperty("dongle") == "held"
                StandInUsbManagerShadow.plugIn(app, dongle, granted = true)
                // The phone behind the receiver: each RFCOMM channel it opens carries its iAP2, as over the car's Bluetooth.
                if (System.getProperty("dongle") == "phone") dongle.phoneWaiting(UsbBtDonglePhone(iap2 = {
                    println("stand-in: the phone runs iAP2 on the RFCOMM channel it opened on the receiver")
                    IphoneIap2StandIn(IphoneIap2StandIn.wireless(wifiRequests = 1)).start().also { synchronized(iap2Links) { iap2Links += it } }
                }))
                println("stand-in: USB Bluetooth receiver" + if (System.getProperty("dongle") == "phone") " with a phone near" else "")
            }
        }
    }

    /** The wired stand-in iPhone (`-Diphone=wired`), which a `replug` step plugs in again. */
    private var iphone: IphoneUsbStandIn? = null

    /** The stand-in iPhone's iAP2 links over USB (one a carkit connection) or Bluetooth. */
    private val iap2Links = ArrayList<IphoneIap2StandIn>()
    private val followed = HashSet<IphoneIap2StandIn>()
    private val senders = ArrayList<IphoneAirPlaySender>()

    /**
     * Runs the app for [seconds] of real time (a `wait:N` step, or `-Dwait` at the end); a stand-in iPhone that got the start-session
     * message (0x4301) follows it to the AirPlay port it names, over loopback, and streams.
     */
    private fun waitForTheApp(seconds: Long) {
        val until = System.currentTimeMillis() + 1000L * seconds
        var last = System.currentTimeMillis()
        while (last < until) {
            // The app's clock keeps pace with real time, as the phone's does.
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last))
            last = now
            giveSurfaces()
            val (link, start) = synchronized(iap2Links) {
                iap2Links.filter { it !in followed }.firstNotNullOfOrNull { link -> link.received().firstOrNull { it.messageId == 0x4301 }?.let { link to it } }
            } ?: continue
            followed += link
            if (System.getProperty("airplay") == "off") continue
            val parameters = Iap2ParameterList.parse(start.payload)
            val portBytes = parameters.first(0)!!.bytes
            val port = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
            val key = String(parameters.first(2)!!.bytes).trimEnd('\u0000').chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            println("stand-in: the iPhone follows the start-session message to AirPlay port $port")
            // The car's AirPlay service as the phone's Bonjour browse finds it (a wireless start announces it).
            ReflectionHelpers.getStaticField<Map<*, NsdServiceInfo>>(ShadowNsdManager::class.java, "registeredListeners").values
                .firstOrNull { it.serviceType.contains("_airplay") }?.let { println("stand-in: the iPhone read features ${String(it.attributes["features"]!!)} from Bonjour") }
            val sender = IphoneAirPlaySender(InetAddress.getLoopbackAddress(), port, key)
            senders += sender
            Thread({
                runCatching {
                    sender.startStreaming(atCarSize = System.getProperty("decoder") != null)
                    // A second of music (media audio), paced as it plays.
                    sender.setupAudio(102)
                    repeat(136) { sender.sendAudio(1, 102); Thread.sleep(7) }
                    println("stand-in: the iPhone played a second of music")
                    if (System.getProperty("cluster") in listOf("on", "byd")) {
                        sender.setupScreen(111)
                        sender.sendScreenFrames(3, 111)
                        println("stand-in: the iPhone streams its cluster screen")
                    }
                    if (System.getProperty("call") == "on") call(sender)
                }.onFailure { println("stand-in: AirPlay stopped: $it") }
            }, "iphone-airplay").start()
        }
    }

    /**
     * A call of five seconds on the phone: its input stream carries the far end's voice, and the
     * car's microphone (a tone, 10 ms a read) comes back as Opus frames that the phone counts.
     */
    private fun call(phone: IphoneAirPlaySender) {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size / 2) {
                    val sample = (4000 * Math.sin(t++ * 0.06)).toInt()
                    b[off + 2 * i] = sample.toByte()
                    b[off + 2 * i + 1] = (sample shr 8).toByte()
                }
                Thread.sleep(10)
                return size
            }
        })
        phone.setupAudio(100, "telephony", input = true)
        println("stand-in: the iPhone starts a call")
        repeat(250) { phone.sendAudio(1, 100); Thread.sleep(20) }
        println("stand-in: the iPhone heard ${phone.microphoneFrames.get()} Opus frames of the car's microphone")
        phone.teardown(100)
    }

    /**
     * Starts [intent]'s activity of the app above the current one, as Android orders it; one
     * already running comes to the front instead when the intent asks for that (reorder to front,
     * clear top) or it is on top already (single top), and gets the intent.
     */
    private fun open(intent: Intent) {
        val reuse = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        val running = stack.lastOrNull { it.get().javaClass.name == intent.component!!.className }
        if (running != null && (intent.flags and reuse != 0 || running === stack.last())) {
            if (running !== stack.last()) {
                stack.last().pause()
                stack.remove(running)
                stack.last().stop()
                stack.add(running)
                running.restart().start().resume()
            }
            running.newIntent(intent)
            idle()
            return
        }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.lastOrNull()?.pause()
        val controller = Robolectric.buildActivity(type, intent).setup()
        stack.lastOrNull()?.stop()
        stack.add(controller)
        idle()
    }

    /** How many toasts the app has shown. */
    private var toasts = 0

    /**
     * Follows activities that the last tap started, and gives the screen back from finished ones;
     * prints the text of the last toast shown since.
     */
    private fun follow() {
        val app = RuntimeEnvironment.getApplication()
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            val target = app.packageManager.resolveActivity(started, 0)?.activityInfo
            if (started.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                allowRequestedPermissions()
                continue
            }
            if (started.action == Intent.ACTION_GET_CONTENT && System.getProperty("pick") != null) {
                pick(started)
                continue
            }
            if (target == null || target.packageName != app.packageName) {
                println("started outside the app: $started")
                continue
            }
            println("started: ${target.name.substringAfterLast('.')}")
            open(Intent(started).setClassName(target.packageName, target.name))
            requests.putIfAbsent(stack.last(), started)
        }
        // A finished activity below the top is destroyed as the system does (it is stopped already).
        for (below in stack.dropLast(1).filter { it.get().isFinishing }) {
            stack.remove(below)
            below.destroy()
            idle()
        }
        while (stack.size > 1 && stack.last().get().isFinishing) {
            val done = stack.removeAt(stack.size - 1).pause().stop().destroy()
            println("finished; back to ${stack.last().get().javaClass.simpleName}")
            val below = stack.last().restart().start()
            // The result it set goes to the activity that asked for one, before that one resumes.
            requests.remove(done)?.takeIf { requestCode(it) >= 0 }?.let {
                shadowOf(below.get()).receiveResult(it, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent)
            }
            below.resume()
            idle()
        }
    }

    /** The intent that started each activity of the stack. */
    private val requests = HashMap<ActivityController<out Activity>, Intent>()

    /** The request code the app started [intent] with (below 0: it asked for no result). */
    private fun requestCode(intent: Intent): Int {
        val asked = ReflectionHelpers.callInstanceMethod<Any>(
            shadowOf(ShadowInstrumentation.getInstrumentation()), "getTargetAndRequestCodeForIntent",
            ReflectionHelpers.ClassParameter.from(Intent::class.java, intent),
        )
        return ReflectionHelpers.getField(asked, "requestCode")
    }

    /**
     * The system's image picker, where the person picks the file of `-Dpick`: the activity that
     * asked stops while the picker is up, then gets the picked image's content URI as its result.
     */
    private fun pick(request: Intent) {
        val file = File(System.getProperty("pick")!!)
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode("primary:" + file.name))
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        println("the system picker returns ${file.path}")
        val caller = stack.last().pause().stop().restart().start()
        shadowOf(caller.get()).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        caller.resume()
        idle()
    }

    private fun appLocales(): String =
        RuntimeEnvironment.getApplication().getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags()

    /** The platform's part from Android 13: the configuration takes the app's language and the activity is recreated. */
    private fun relocalize() {
        val locale = RuntimeEnvironment.getApplication().getSystemService(LocaleManager::class.java)!!.applicationLocales[0]
        val qualifier = if (locale == null) "en-rUS"
        else locale.language + if (locale.country.isEmpty()) "" else "-r" + locale.country
        println("language: $qualifier")
        RuntimeEnvironment.setQualifiers("+$qualifier")
        stack.last().recreate()
        idle()
    }

    /** Puts [text] into the focused field, or the only empty field shown. */
    private fun type(text: String) {
        val fields = roots().flatMap { shown(it, EditText::class.java) }
        val field = fields.firstOrNull { it.isFocused } ?: fields.singleOrNull { it.text.isNullOrEmpty() }
        if (field == null) {
            println("type: no field takes \"$text\"")
            return
        }
        println("type: $text")
        field.setText(text)
        field.setSelection(text.length)
        idle()
    }

    /** The views of [type] shown in [view]'s tree. */
    private fun <T : View> shown(view: View, type: Class<T>): List<T> = when {
        !view.isShown -> emptyList()
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** Lets the main looper run posted work, with real time for background threads (network, files). */
    private fun idle() {
        repeat(6) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
            Thread.sleep(100)
        }
        giveSurfaces()
        focusTop()
    }

    /** The activity whose window has the focus. */
    private var focused: ActivityController<out Activity>? = null

    /** The system's part: the top activity's window has the focus, which the one below it loses. */
    private fun focusTop() {
        val top = stack.lastOrNull() ?: return
        if (top === focused) return
        focused?.takeIf { it in stack }?.windowFocusChanged(false)
        focused = top.windowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Each video view given a surface, with the projection screen's video sink at that time. */
    private val surfaced = java.util.WeakHashMap<SurfaceView, Any?>()

    /**
     * The system's part for a video view on screen: its surface is made and handed to its
     * callbacks. Robolectric's surface does not count as valid, so where the app reads the view's
     * surface for a new video sink, as it does on Android, the surface is handed again.
     */
    private fun giveSurfaces() {
        for (view in roots().flatMap { shown(it, SurfaceView::class.java) }) {
            val sink = (owner(view.context) as? CarPlayHostActivity)?.sink
            if (surfaced.containsKey(view) && surfaced[view] === sink) continue
            val holder = shadowOf(view).fakeSurfaceHolder as? HolderWithSurface
            if (holder == null) {
                val made = HolderWithSurface(Surface(SurfaceTexture(0)))
                shadowOf(view).fakeSurfaceHolder.callbacks.forEach { made.addCallback(it) }
                ReflectionHelpers.setField(shadowOf(view), "fakeSurfaceHolder", made)
                made.callbacks.toList().forEach { it.surfaceCreated(made) }
            } else {
                holder.callbacks.toList().forEach { it.surfaceChanged(holder, PixelFormat.RGBA_8888, view.width, view.height) }
            }
            surfaced[view] = sink
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A video view's holder once the system made its surface (Robolectric's holder has none). */
    private class HolderWithSurface(private val made: Surface) : ShadowSurfaceView.FakeSurfaceHolder() {
        override fun getSurface(): Surface = made
    }

    /** The windows shown, less those (with their dialogs) of the activities below the top one. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<View> {
        val field = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
        val below = stack.dropLast(1).map { it.get() }
        val belowWindows = below.map { it.window.decorView }
        return (field.get(WindowManagerGlobal.getInstance()) as List<View>)
            .filter { it.isShown && it !in belowWindows && owner(it.context) !in below }
    }

    private fun owner(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> owner(context.baseContext)
        else -> null
    }

    /**
     * The person's answer to a permission request of the app: allowed, as tapping "Allow" does
     * (Robolectric has no permission dialog).
     */
    private fun allowRequestedPermissions() {
        val activity = stack.last().get()
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        println("permissions allowed: ${request.requestedPermissions.joinToString { it.substringAfterLast('.') }}")
        // The platform's answer path, which also ends the request in progress.
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        ReflectionHelpers.callInstanceMethod<Unit>(
            activity, "dispatchRequestPermissionsResult",
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode),
            ReflectionHelpers.ClassParameter.from(Intent::class.java, answer),
        )
        idle()
    }

    private fun find(view: View, name: String): View? {
        if (!view.isShown) return null
        if (view is ViewGroup) {
            for (i in view.childCount - 1 downTo 0) find(view.getChildAt(i), name)?.let { return it }
        }
        val text = (view as? TextView)?.text?.toString()
        // An empty field shows its hint.
        val hint = (view as? EditText)?.takeIf { it.text.isEmpty() }?.hint?.toString()
        if (text?.trim() == name || view.contentDescription?.toString() == name || hint == name) return view
        return null
    }

    /** A finger on [view]: a row of a list picks that item; anything else clicks its clickable holder. */
    private fun press(view: View) {
        // A finger on a field gives it the focus.
        if (view is EditText) view.requestFocus()
        var target: View? = view
        while (target != null) {
            val parent = target.parent
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(target)
                parent.performItemClick(target, position, parent.getItemIdAtPosition(position))
                return
            }
            if (target.isClickable) break
            target = parent as? View
        }
        (target ?: view).performClick()
    }

    private fun texts(view: View) {
        if (!view.isShown) return
        if (view is TextView && !view.text.isNullOrBlank()) println("  " + view.text.toString().replace('\n', ' '))
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }

    private fun shoot(windows: List<View>, file: File) {
        val base = windows.firstOrNull() ?: return
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        for ((i, w) in windows.withIndex()) {
            canvas.save()
            if (i > 0) canvas.translate((base.width - w.width) / 2f, (base.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot: ${file.absolutePath}")
    }

    private companion object {
        /** The port of the stand-in iPhone's carkit (iAP2) service behind its lockdown. */
        const val CARKIT_PORT = 49152
    }
}
