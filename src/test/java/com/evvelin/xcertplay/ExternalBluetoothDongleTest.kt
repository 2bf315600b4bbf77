package com.evvelin.xcertplay

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.airplay.AirPlaySessionListener
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.orchestration.MfiSession
import com.evvelin.xcertplay.orchestration.UsbBtWaitBluetooth
import com.evvelin.xcertplay.standin.Ch341BridgeStandIn
import com.evvelin.xcertplay.standin.IphoneIap2StandIn
import com.evvelin.xcertplay.standin.MfiCoprocessorStandIn
import com.evvelin.xcertplay.transport.CarPlayWirelessStartParameters
import com.evvelin.xcertplay.transport.Ch341I2cTransport
import com.evvelin.xcertplay.transport.Ch341UsbHost
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import com.evvelin.xcertplay.standin.StandInUsbManagerShadow
import com.evvelin.xcertplay.standin.UsbBtDongle
import com.evvelin.xcertplay.standin.UsbBtDonglePhone
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.Phase
import com.evvelin.xcertplay.usbbt.PreferencesLinkKeyStore
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy
import java.net.InetAddress
import kotlin.concurrent.thread

/**
 * The USB Bluetooth receiver against the dongle stand-in (stubs/standin), started by the settings
 * page's switch: the host's init sequence and discoverability; a phone's numeric-comparison
 * pairing through the prompt, the kept link key; the phone's SDP query for the iAP2 record and its
 * RFCOMM channel handed on as the iAP2 stream, and the wireless bootstrap on it; a dropped paired
 * phone paged again; power off.
 */
@RunWith(BorrowedNamesTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [StandInUsbManagerShadow::class])
class ExternalBluetoothDongleTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val dongle = UsbBtDongle()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The host answers on its own threads: looks again every 20 ms, running the main looper in between. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    private fun find(view: View, name: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), name)?.let { return it }
        return view.takeIf { (it as? TextView)?.text?.toString() == name || it.contentDescription?.toString() == name }
    }

    /** Opens the settings page's receiver section with the dongle plugged in. */
    private fun receiverPage(granted: Boolean): DiPlayActivity {
        StandInUsbManagerShadow.plugIn(app, dongle, granted)
        // Android creates the manifest's providers at process start; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(UsbBtPairingPromptInstaller::class.java)
        val intent = Intent(app, DiPlayActivity::class.java).putExtra("page", "settings")
        val activity = Robolectric.buildActivity(DiPlayActivity::class.java, intent).setup().get()
        idle()
        tap(activity, activity.getString(com.carup.car.R.string.usb_bt_title))
        return activity
    }

    /** Turns the receiver on with the section's switch (USB access already allowed). */
    private fun switchOn(): DiPlayActivity {
        val activity = receiverPage(granted = true)
        tap(activity, activity.getString(com.carup.car.R.string.usb_bt_switch))
        waitFor("the host to be discoverable") {
            UsbBtSession.lastStatus?.phase == Phase.DISCOVERABLE && !ExternalBluetoothSettingsPage.starting
        }
        return activity
    }

    private fun editText(view: View, name: String): EditText? =
        if (view is EditText && view.contentDescription == name) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it), name) } }

    /** Taps the view named [name] the way a finger does: its nearest clickable view. */
    private fun tap(activity: DiPlayActivity, name: String) {
        var view: View = find(activity.window.decorView, name)!!
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle()
    }

    /** A phone that paired before: the receiver kept its link key, and the phone has the same. */
    private fun pairedPhone(openIap2: Boolean, firstData: ByteArray? = null, iap2: (() -> IphoneIap2StandIn)? = null): UsbBtDonglePhone {
        val phone = UsbBtDonglePhone(openIap2 = openIap2, firstData = firstData, iap2 = iap2)
        val key = ByteArray(16) { (0x30 + it).toByte() }
        phone.linkKey = key
        PreferencesLinkKeyStore(app, 0).prefs.edit()
            .putString(BdAddr(phone.address).key(), key.joinToString("") { "%02x".format(it) } + ":5").commit()
        return phone
    }

    private fun sent(opcode: Int): ByteArray =
        synchronized(dongle.commands) { dongle.commands.last { (it[0].toInt() and 0xFF) == (opcode and 0xFF) && (it[1].toInt() and 0xFF) == opcode shr 8 } }

    @Before
    fun freshProcess() {
        // The session object outlives each test's application: its receivers go with that one.
        UsbBtSession.shutdownReceiver = null
        UsbBtSession.permissionReceiver = null
        ExternalBluetoothSettingsPage.draftName = null
    }

    @After
    fun stopHost() = UsbBtSession.stop()

    @Test
    fun switchStartsTheHostDiscoverable() {
        val activity = receiverPage(granted = false)
        tap(activity, activity.getString(com.carup.car.R.string.usb_bt_switch))
        // No USB access yet: the section says so and asks Android for it; the person allows.
        assertNotNull(find(activity.window.decorView, activity.getString(com.carup.car.R.string.bt273_fail_open) + " (BT-03-NOPERM)"))
        tap(activity, activity.getString(com.carup.car.R.string.usb_bt_allow_usb))
        assertEquals(dongle.deviceName, StandInUsbManagerShadow.permissionRequests.single().first.deviceName)
        StandInUsbManagerShadow.answerPermission(app, allow = true)
        waitFor("the host to be discoverable") { UsbBtSession.lastStatus?.phase == Phase.DISCOVERABLE }
        assertTrue(UsbBtSettings.enabled(app))
        // Reset, the controller reads, then the writes, scan last: inquiry + page scan.
        assertEquals(
            listOf(0x0C03, 0x1001, 0x1003, 0x1009, 0x1005, 0x0C01, 0x0C56, 0x0C45, 0x080F, 0x0C24, 0x0C13, 0x0C58, 0x0C52, 0x0C43, 0x0C47, 0x0C1A),
            dongle.opcodes().take(16),
        )
        assertEquals(3, dongle.scanEnable)
        assertEquals(UsbBtSettings.name(app), dongle.localName)
        val controller = UsbBtSession.lastStatus!!.controller
        assertEquals("00:1A:7D:DA:71:13", controller.address.toString().uppercase())
        assertEquals(310, controller.buffer!!.aclDataLength)
        assertEquals(9, controller.version!!.lmpVersion)
        assertNotNull(find(activity.window.decorView, activity.getString(com.carup.car.R.string.usb_bt_ready, UsbBtSettings.name(app))))

        // Discoverable off: page scan only.
        tap(activity, activity.getString(com.carup.car.R.string.usb_bt_discoverable))
        waitFor("inquiry scan off") { dongle.scanEnable == 2 }
        // Renamed: the controller's local name.
        editText(activity.window.decorView, activity.getString(com.carup.car.R.string.usb_bt_name))!!.setText("Car Receiver")
        tap(activity, activity.getString(com.carup.car.R.string.save))
        waitFor("the new name") { dongle.localName == "Car Receiver" }
        assertEquals("Car Receiver", UsbBtSettings.name(app))

        // Off: the receiver stops and lets the dongle go (a reset last).
        tap(activity, activity.getString(com.carup.car.R.string.usb_bt_switch))
        waitFor("the receiver to stop") { UsbBtSession.lastStatus?.phase == Phase.STOPPED && dongle.opcodes().last() == 0x0C03 }
        assertTrue(!UsbBtSettings.enabled(app))
    }

    /** Save with the receiver's name left as it is keeps that name. */
    @Test
    fun savingTheUnchangedNameKeepsIt() {
        val activity = receiverPage(granted = true)
        val name = UsbBtSettings.name(app)
        tap(activity, activity.getString(com.carup.car.R.string.save))
        assertEquals(activity.getString(com.carup.car.R.string.hs273_done_save), ShadowToast.getTextOfLatestToast())
        assertEquals(name, UsbBtSettings.name(app))
    }

    @Test
    fun acceptedConfirmationIsSentAndTheKeyServesTheNextStart() {
        val activity = switchOn()
        val phone = UsbBtDonglePhone(openIap2 = false)
        assertTrue(dongle.phoneConnects(phone))
        waitFor("the pairing prompt") { UsbBtPairingPrompt.dialog?.isShowing == true }
        // The projection screen coming on top takes the prompt over, where it can be seen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val host = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup().get()
        assertSame(host, UsbBtPairingPrompt.shownOn?.get())
        val prompt = UsbBtPairingPrompt.dialog!!.window!!.decorView
        assertNotNull(find(prompt, "123 456"))
        find(prompt, activity.getString(com.carup.car.R.string.bt273_pair_accept))!!.performClick()

        waitFor("User Confirmation Request Reply") { 0x042C in dongle.opcodes() }
        // The phone's BD_ADDR, least significant byte first.
        assertArrayEquals(byteArrayOf(0x56, 0x34, 0x12, 0xB6.toByte(), 0x99.toByte(), 0xF0.toByte()), sent(0x042C).copyOfRange(3, 9))
        assertTrue(0x042D !in dongle.opcodes()) // no refusal
        waitFor("the link key") { phone.state == "encrypted" && UsbBtSession.lastStatus?.pairedDevices == 1 }

        // Next start: the phone comes back and the kept key answers the controller's request.
        UsbBtSession.stop()
        assertTrue(UsbBtSession.start(app) is UsbBtSession.StartResult.Started)
        waitFor("the host to be discoverable again") { UsbBtSession.lastStatus?.phase == Phase.DISCOVERABLE }
        assertTrue(dongle.phoneConnects(phone))
        waitFor("Link Key Request Reply") { phone.state == "encrypted" }
        assertArrayEquals(phone.linkKey, sent(0x040B).copyOfRange(9, 25))

        // The page lists the phone as connected; Forget (confirmed) drops its key.
        val connected = "Phone (stand-in) · " + activity.getString(com.carup.car.R.string.bt273_connected)
        waitFor("the phone in the list") { find(activity.window.decorView, connected) != null }
        tap(activity, activity.getString(com.carup.car.R.string.usb_bt_forget))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the key to be forgotten") { PreferencesLinkKeyStore(app, 0).count() == 0 }
    }

    @Test
    fun sdpFindsTheIap2RecordAndRfcommHandsTheStreamOn() {
        switchOn()
        // The iPhone's first iAP2 bytes (link detect) arrive on the channel it opened.
        val detect = byteArrayOf(0xFF.toByte(), 0x55, 0x02, 0x00, 0xEE.toByte(), 0x10)
        val phone = pairedPhone(openIap2 = true, firstData = detect)
        assertTrue(dongle.phoneConnects(phone))
        waitFor("the RFCOMM channel") { phone.state == "rfcomm open" }
        // The iAP2 record's protocol list named server channel 1.
        assertEquals(1, phone.rfcommChannel)

        val wait = UsbBtSession.takeIap2(5_000L) as UsbBtWaitBluetooth
        assertArrayEquals(detect, wait.stream.recv(64, 5_000L))
        wait.stream.send(detect)
        waitFor("the accessory's answer on the channel") { synchronized(phone.received) { phone.received.size() } == detect.size }
        assertArrayEquals(detect, synchronized(phone.received) { phone.received.toByteArray() })
    }

    /**
     * The controller's wireless bootstrap on the channel the iPhone opened on the receiver: its
     * iAP2 (identification, MFi authentication, the Wi-Fi details) runs over RFCOMM to the
     * start-session message.
     */
    @Test
    fun wirelessBootstrapRunsOnTheReceiversChannel() {
        switchOn()
        val iphone = IphoneIap2StandIn(IphoneIap2StandIn.wireless(wifiRequests = 1))
        assertTrue(dongle.phoneConnects(pairedPhone(openIap2 = true, iap2 = iphone::start)))
        val wait = UsbBtSession.takeIap2(10_000L) as UsbBtWaitBluetooth
        StandInUsbManagerShadow.plugIn(app, Ch341BridgeStandIn(MfiCoprocessorStandIn(0x11)), granted = true)
        val bridge = Ch341UsbHost(app).let { it.open(it.devices().single()) as Ch341UsbHost.OpenResult.Connected }
        val screen = Robolectric.buildActivity(CarPlayHostActivity::class.java).get()
        val sink = AndroidMediaSink(1280, 720, false, false, false, 0, 0, screen, 0, { _, _ -> Unit }, 0, {}, {}, {}, false, {})
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AirPlaySessionListener::class.java)) { _, _, _ -> null }
        val controller = CarPlayController(app, true, 1280, 720, 60, false, sink, listener as AirPlaySessionListener) {}
        controller.mfiSession = MfiSession(ObjectsCompat.scan(Ch341I2cTransport(bridge.session)), null)
        controller.phase = CarPlayController.Phase.WIRELESS
        val generation = controller.wirelessGeneration.incrementAndGet()
        val parameters = CarPlayWirelessStartParameters(
            "CarHotspot", "secret-pass", Iap2WirelessSecurity.WPA_WPA2, 36, 7000,
            listOf(InetAddress.getByName("192.168.43.1")), "AA:BB:CC:DD:EE:FF", "pk", "1.0",
        )
        thread { controller.runBootstrapControl(wait.stream, generation, parameters) {} }
        assertNotNull(iphone.awaitFrame(Iap2Endpoints.CARPLAY_START_SESSION.id, 20_000L))
        assertEquals(true, iphone.authenticated)
        controller.close()
        controller.awaitClosed()
    }

    @Test
    fun droppedPairedPhoneIsPagedAgain() {
        switchOn()
        val phone = pairedPhone(openIap2 = false)
        assertTrue(dongle.phoneConnects(phone))
        waitFor("the kept key to secure the link") { phone.state == "encrypted" }
        assertTrue(0x0405 !in dongle.opcodes())

        dongle.phoneDisconnects()
        waitFor("the page") { 0x0405 in dongle.opcodes() }
        assertArrayEquals(byteArrayOf(0x56, 0x34, 0x12, 0xB6.toByte(), 0x99.toByte(), 0xF0.toByte()), sent(0x0405).copyOfRange(3, 9))
        // The phone answers; the host authenticates the link it paged with the kept key and encrypts it.
        waitFor("the paged link to be secured") { UsbBtSession.lastStatus?.peer?.encrypted == true }
        assertArrayEquals(phone.linkKey, sent(0x040B).copyOfRange(9, 25))
        assertTrue(dongle.opcodes().takeLastWhile { it != 0x0405 }.containsAll(listOf(0x0411, 0x0413)))
    }

    @Test
    fun powerOffReleasesTheDongle() {
        switchOn()
        val phone = pairedPhone(openIap2 = false)
        assertTrue(dongle.phoneConnects(phone))
        waitFor("the link") { phone.state == "encrypted" }

        app.sendBroadcast(Intent("android.intent.action.ACTION_SHUTDOWN"))
        idle()
        waitFor("the release") { !UsbBtSession.isRunning() && dongle.opcodes().last() == 0x0C03 }
        // The link is closed and scanning turned off before the final reset.
        val tail = dongle.opcodes().takeLast(3)
        assertEquals(listOf(0x0406, 0x0C1A, 0x0C03), tail)
        assertEquals("disconnected", phone.state)
        assertEquals(0, dongle.scanEnable)
    }

    /** A receiver plugged in when the home screen comes up is told there once. */
    @Test
    fun homeScreenTellsOnceThatThePluggedReceiverIsUsed() {
        StandInUsbManagerShadow.plugIn(app, dongle, true)
        val home = Robolectric.buildActivity(DiPlayActivity::class.java).setup()
        idle()
        val hint = app.getString(com.carup.car.R.string.usb_bt_default_hint)
        assertTrue(ShadowToast.showedToast(hint))
        ShadowToast.reset()
        home.pause().resume()
        idle()
        assertTrue(!ShadowToast.showedToast(hint))
    }
}
