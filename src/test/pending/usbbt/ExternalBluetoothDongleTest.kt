package com.evvelin.xcertplay

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evvelin.xcertplay.standin.StandInUsbManagerShadow
import com.evvelin.xcertplay.standin.UsbBtDongle
import com.evvelin.xcertplay.standin.UsbBtDonglePhone
import com.evvelin.xcertplay.usbbt.Phase
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/**
 * The USB Bluetooth receiver against the dongle stand-in (stubs/standin): the settings page's
 * switch starts the host, which runs its init sequence on the dongle and turns discoverable; a
 * phone then connects and asks for numeric comparison, the prompt shows the number, and Accept
 * sends User Confirmation Request Reply for that phone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w1280dp-h720dp-land-mdpi", shadows = [StandInUsbManagerShadow::class])
class ExternalBluetoothDongleTest {
    private val app get() = RuntimeEnvironment.getApplication()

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

    @After
    fun stopHost() = UsbBtSession.stop()

    @Test
    fun switchStartsTheHostAndAcceptedConfirmationIsSent() {
        val dongle = UsbBtDongle()
        StandInUsbManagerShadow.plugIn(app, dongle, granted = true)
        Robolectric.setupContentProvider(UsbBtPairingPromptInstaller::class.java)
        val intent = Intent(app, DiPlayActivity::class.java).putExtra("page", "settings")
        val activity = Robolectric.buildActivity(DiPlayActivity::class.java, intent).setup().get()
        idle()

        // The page's switch (WifiModeThunk kind 3: ExternalBluetoothSettingsPage.switchOn).
        WifiModeThunk(activity.settingsKit, 3).invoke()
        assertTrue(UsbBtSettings.enabled(app))
        waitFor("the host to be discoverable") {
            UsbBtSession.lastStatus?.phase == Phase.DISCOVERABLE && !ExternalBluetoothSettingsPage.starting
        }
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

        val phone = UsbBtDonglePhone(openIap2 = false)
        assertTrue(dongle.phoneConnects(phone))
        waitFor("the pairing prompt") { UsbBtPairingPrompt.dialog?.isShowing == true }
        val prompt = UsbBtPairingPrompt.dialog!!.window!!.decorView
        assertNotNull(find(prompt, "123 456"))
        find(prompt, activity.getString(com.carup.car.R.string.bt273_pair_accept))!!.performClick()

        waitFor("User Confirmation Request Reply") { 0x042C in dongle.opcodes() }
        val reply = synchronized(dongle.commands) { dongle.commands.last { (it[0].toInt() and 0xFF) == 0x2C && it[1].toInt() == 0x04 } }
        // The phone's BD_ADDR, least significant byte first.
        assertArrayEquals(byteArrayOf(0x56, 0x34, 0x12, 0xB6.toByte(), 0x99.toByte(), 0xF0.toByte()), reply.copyOfRange(3, 9))
        assertTrue(0x042D !in dongle.opcodes()) // no refusal
        waitFor("the link key") { phone.state == "encrypted" && UsbBtSession.lastStatus?.pairedDevices == 1 }
    }
}
