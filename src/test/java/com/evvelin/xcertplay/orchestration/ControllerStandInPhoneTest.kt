package com.evvelin.xcertplay.orchestration

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.core.util.ObjectsCompat
import android.graphics.Bitmap
import com.evvelin.xcertplay.AirPlayPersistence
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.CarPlayHostActivityAction
import com.evvelin.xcertplay.ConnectionProgress
import com.evvelin.xcertplay.DiPlayActivity
import com.evvelin.xcertplay.HostLaunch
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.airplay.IphoneAirPlaySender
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.standin.Ch341BridgeStandIn
import com.evvelin.xcertplay.standin.IphoneIap2StandIn
import com.evvelin.xcertplay.standin.IphoneUsbStandIn
import com.evvelin.xcertplay.standin.LockdownStandIn
import com.evvelin.xcertplay.standin.MfiCoprocessorStandIn
import com.evvelin.xcertplay.standin.StandInUsbManagerShadow
import com.evvelin.xcertplay.standin.StandInVpnBuilderShadow
import com.evvelin.xcertplay.transport.CarPlayWirelessStartParameters
import com.evvelin.xcertplay.transport.Ch341I2cTransport
import com.evvelin.xcertplay.transport.Ch341UsbHost
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import java.lang.reflect.Proxy
import java.io.File
import java.net.InetAddress
import java.time.Duration
import kotlin.concurrent.thread

/**
 * The controller against the stand-in phone. Wired, from Connect on the dashboard's wired card:
 * MFi behind the CH341 bridge, the iPhone's USB permission, its mode switch and return under a new
 * address, the unlock and trust waits of lockdown pairing, the carkit link, the USB network, iAP2
 * up to 0x4301 and the AirPlay session the iPhone then reaches. Wireless: the bootstrap over
 * Bluetooth up to the Wi-Fi configuration and 0x4301.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land", shadows = [StandInUsbManagerShadow::class, StandInVpnBuilderShadow::class])
class ControllerStandInPhoneTest {
    private val context = RuntimeEnvironment.getApplication()
    private val told = ArrayList<Any?>()

    @After
    fun reset() {
        HostLaunch.live = null
        HostLaunch.userStopped = false
        HostLaunch.afterGone.clear()
        ConnectionProgress.stopped()
    }

    /** What the controller told its screen, in order (its log of each status). */
    private fun statuses(): List<String> = ShadowLog.getLogsForTag("xcertplay-controller")
        .map { it.msg }.filter { it.startsWith("status ") }.map { it.removePrefix("status ").substringBefore('(') }

    /** The controller as the projection screen makes it (its screen not started), telling its statuses to [told]. */
    private fun controller(wireless: Boolean): CarPlayController {
        val screen = Robolectric.buildActivity(CarPlayHostActivity::class.java).get()
        val sink = AndroidMediaSink(1280, 720, false, false, false, 0, 0, screen, 0, { _, _ -> Unit }, 0, {}, {}, {}, false, {})
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AirPlaySessionListener::class.java)) { _, _, _ -> null }
        return CarPlayController(context, wireless, 1280, 720, 60, false, sink, listener as AirPlaySessionListener) { told += it }
    }

    /** Plugs in the stand-in CH341 bridge with its coprocessor, which the controller's MFi stage finds. */
    private fun plugInCoprocessor() =
        StandInUsbManagerShadow.plugIn(context, Ch341BridgeStandIn(MfiCoprocessorStandIn(0x11)), granted = true)

    /** The coprocessor's session as the MFi stage leaves it for the wireless run. */
    private fun coprocessor(): MfiSession {
        plugInCoprocessor()
        val host = Ch341UsbHost(context)
        val opened = host.open(host.devices().single()) as Ch341UsbHost.OpenResult.Connected
        return MfiSession(ObjectsCompat.scan(Ch341I2cTransport(opened.session)), null)
    }

    @Test
    fun wiredConnectPairsThroughTheUnlockAndTrustWaitsAndHandsTheIphoneToAirPlay() {
        // The dashboard, with what a connection needs granted before (microphone, VPN consent).
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowVpnService.setPrepareResult(null)
        context.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putBoolean("auto_connect", false).commit()
        context.getSharedPreferences("free_auto_startup_size", Context.MODE_PRIVATE).edit().putInt("w", 1280).putInt("h", 720).commit()
        val vpn = Robolectric.buildService(CarPlayVpnService::class.java).create().get()
        shadowOf(context).setComponentNameAndServiceForBindService(ComponentName(context, CarPlayVpnService::class.java), vpn.onBind(Intent()))
        // As on Android, unbinding tells the connection nothing.
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false)
        plugInCoprocessor()
        val iphone = IphoneUsbStandIn()
        val phones = ArrayList<IphoneIap2StandIn>()
        iphone.mux.listen(CARKIT_PORT) { synchronized(phones) { IphoneIap2StandIn().start().also { phones += it }.appSide } }
        val lockdown = LockdownStandIn(iphone.mux, mapOf("com.apple.carkit.service" to CARKIT_PORT))
        lockdown.pairAnswers += listOf("PasswordProtected", "PairingDialogResponsePending")
        StandInUsbManagerShadow.plugIn(context, iphone, granted = false)
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Settings > Car identity saved a brand's name and icon.
        AirPlayPersistence.saveOemLabel(context, "Geely")
        AirPlayPersistence.saveCustomAirPlayIcon(context, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        val home = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()

        // Connect on the wired card opens the projection screen, which runs the controller.
        home.onCard(false)
        val screen = Robolectric.buildActivity(CarPlayHostActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        fun startSession() = synchronized(phones) { phones.firstNotNullOfOrNull { phone -> phone.received().firstOrNull { it.messageId == 0x4301 } } }
        var asked = 0
        val until = System.currentTimeMillis() + 40_000L
        while (startSession() == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The person answers each USB permission dialog (the iPhone asks again under its new address).
            if (statuses().count { it == "RequestingIphonePermission" } > asked) {
                asked++
                shadowOf(usb).addOrUpdateUsbDevice(iphone.device, true)
            }
            Thread.sleep(20)
        }
        val controller = screen.controller!!
        val start = startSession()
        assertNotNull(start)
        val parameters = Iap2ParameterList.parse(start!!.payload)
        val port = controller.airPlayPortInUse
        // The iPhone follows 0x4301 to the AirPlay listener (over loopback here), which answers and
        // pair-verifies with the public key that 0x4301 named.
        val key = String(parameters.first(2)!!.bytes).trimEnd('\u0000').chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        IphoneAirPlaySender(InetAddress.getLoopbackAddress(), port, key).use { airPlay ->
            val info = airPlay.connect()
            assertEquals(key.toList(), (info["pk"] as ByteArray).toList())
            // The iPhone shows the car's name and icon under CarPlay's icon.
            assertEquals("Geely", info["oemIconLabel"])
            val icon = (info["oemIcons"] as List<*>).single() as Map<*, *>
            assertEquals(File(context.filesDir, "airplay-icon.png").readBytes().toList(), (icon["imageData"] as ByteArray).toList())
            airPlay.pairVerify()
        }
        shadowOf(Looper.getMainLooper()).idle()
        controller.close()
        controller.awaitClosed()

        val stages = listOf(
            "MfiReady", "RequestingIphonePermission", "WaitingForReenumeration", "RequestingIphonePermission", "Pairing",
            "WaitingForIphoneUnlock", "WaitingForIphoneTrust", "AttachingNetwork", "RunningControl",
        )
        assertEquals(stages, statuses().filter { it in stages })
        assertEquals(3, iphone.mode)
        // 0x4301 sent the iPhone to the AirPlay listener on the car's link-local address of its USB network.
        val sentPort = parameters.first(0)!!.bytes
        assertEquals(port, ((sentPort[0].toInt() and 0xFF) shl 8) or (sentPort[1].toInt() and 0xFF))
        assertEquals(CarPlayController.linkLocalFromMac(iphone.ncmMac), InetAddress.getByName(String(parameters.first(4)!!.bytes).trimEnd('\u0000')))
        // The pair record is kept by the projection screen for the next run.
        assertNotNull(CarPlayHostActivityAction(screen, 8).invoke())
    }

    @Test
    fun bluetoothBootstrapDeclaresItsBluetoothTransportAndAnswersAtMostFiveWifiRequests() {
        val controller = controller(wireless = true)
        controller.mfiSession = coprocessor()
        controller.phase = CarPlayController.Phase.WIRELESS
        val generation = controller.wirelessGeneration.incrementAndGet()
        val phone = IphoneIap2StandIn(IphoneIap2StandIn.wireless(wifiRequests = 6)).start()
        val parameters = CarPlayWirelessStartParameters(
            "CarHotspot", "secret-pass", Iap2WirelessSecurity.WPA_WPA2, 36, 7000,
            listOf(InetAddress.getByName("192.168.43.1")), "AA:BB:CC:DD:EE:FF", "pk", "1.0",
        )
        val runner = thread { controller.runBootstrapControl(phone.appSide, generation, parameters) {} }

        assertNotNull(phone.awaitFrame(Iap2Endpoints.CARPLAY_START_SESSION.id, 20_000L))
        val sent = phone.received()
        // Identification declares the Bluetooth transport component (group 17).
        val component = Iap2ParameterList.parse(Iap2ParameterList.parse(sent.first().payload).first(17)!!.bytes)
        assertEquals("Bluetooth", String(component.first(1)!!.bytes).trimEnd('\u0000'))
        // Six requests for the Wi-Fi, five answers with the hotspot's name and passphrase.
        val wifi = sent.filter { it.messageId == Iap2Endpoints.ACCESSORY_WIFI_CONFIGURATION.id }
        assertEquals(5, wifi.size)
        val credentials = Iap2ParameterList.parse(wifi.first().payload)
        assertEquals("CarHotspot", String(credentials.first(1)!!.bytes).trimEnd('\u0000'))
        assertEquals("secret-pass", String(credentials.first(2)!!.bytes).trimEnd('\u0000'))
        // Subscribed, the screen shows the wait for the iPhone to join the Wi-Fi.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(told.any { it is CarPlayStatus.WaitingForIphoneWifi })

        controller.close()
        phone.close()
        runner.join(5_000L)
        controller.awaitClosed()
    }

    private companion object {
        const val CARKIT_PORT = 49152
    }

    /** Another app's Wi-Fi Direct group in the way ends the run asking for the Wi-Fi reset (the screen's "Repair Wi-Fi"). */
    @Test
    fun anotherWifiDirectGroupAsksForTheWifiReset() {
        controller(wireless = true).fail(com.evvelin.xcertplay.network.P2pResetRequiredException())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((told.last() as CarPlayStatus.Failed).wifiResetRequired)
    }
}
