/*
 * Calls the settings page's handlers on the real DiPlayActivity directly rather than through taps.
 * It covers choosing a phone from a Bluetooth bond broadcast, ending a rotation trial, the
 * resolution slider, the Wi-Fi link and music buffer pickers, the car hotspot dialog, the battery
 * switch and a save through root. Each test opens the activity on its settings page and checks the
 * result in the "xcertplay_airplay" or "diplay" preferences, or in shared static state. The until
 * helper polls for results that arrive later while draining the main looper, and the After hook
 * clears the rotation trial.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LoopbackAdbDaemon
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemProperties

/** What the settings rows' handlers call on the real activity: the chosen phone, the rotation trial, resolution, link and music buffer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsMembersTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun airplay() = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
    private fun diplay() = app.getSharedPreferences("diplay", Context.MODE_PRIVATE)
    /**
     * The "page" extra set to "settings" opens the activity on its settings page, and setup takes
     * it through create, start and resume.
     */
    private fun open() = Robolectric.buildActivity(DiPlayActivity::class.java, Intent(app, DiPlayActivity::class.java).putExtra("page", "settings"))
        .setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Flattens a view tree depth first, each view before its children, so that one filter can
     * search the whole window.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Polls done every 20 ms and drains the main looper between checks so posted callbacks run;
     * after 10 seconds it fails with the given text.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out waiting for $what" }; Thread.sleep(20); idle() }
    }

    @After fun endTrial() { ScreenRotation.trial = null }

    @Test
    fun iphoneBondedWhileWaitingBecomesThePhone() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val a = open()
        BondWatch.ensure(a)
        val phone = adapter.getRemoteDevice("00:11:22:33:44:09")
        shadowOf(phone).setName("iPhone")
        // Puts the activity in its waiting state; taking the bonded phone clears the flag, as the
        // last assertion checks.
        a.pendingWireless = true
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, phone)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING))
        // Broadcast delivery is queued on the main looper, so the looper must be drained before
        // the preferences are read.
        idle()
        assertEquals(phone.address, diplay().getString("phone_address", null))
        assertEquals("iPhone", diplay().getString("phone_name", null))
        assertFalse(a.pendingWireless)
    }

    @Test
    fun rotationTrialIsRevertedOrKept() {
        val a = open()
        ScreenRotation.trial = ScreenRotation.Choice.R90
        // Ending without keeping clears the trial and saves the other choice, AUTO; the call with
        // true below saves R90 instead.
        a.endRotationTrial(ScreenRotation.Choice.R90, ScreenRotation.Choice.AUTO, false)
        assertNull(ScreenRotation.trial)
        assertEquals(ScreenRotation.Choice.AUTO, ScreenRotation.saved(a))
        a.endRotationTrial(ScreenRotation.Choice.R90, ScreenRotation.Choice.AUTO, true)
        assertEquals(ScreenRotation.Choice.R90, ScreenRotation.saved(a))
    }

    @Test
    fun resolutionIsSavedOnceTheDragEnds() {
        val a = open()
        val caption = TextView(a)
        val bar = SeekBar(a).apply { max = 4 }
        val listener = ResolutionScaleListener(caption, a)
        // A change made outside a drag is saved at once: progress 2 becomes 8 tenths, shown as
        // 80%.
        listener.onProgressChanged(bar, 2, true)
        assertEquals(8, airplay().getInt("display_scale_tenths", 0))
        assertEquals("80%", caption.text.toString())
        // Once a drag starts, progress changes store nothing until the drag ends, and then
        // progress 3 is saved as 9 tenths.
        listener.onStartTrackingTouch(bar)
        bar.progress = 3
        listener.onProgressChanged(bar, 3, true)
        assertEquals(8, airplay().getInt("display_scale_tenths", 0))
        listener.onStopTrackingTouch(bar)
        assertEquals(9, airplay().getInt("display_scale_tenths", 0))
    }

    @Test
    fun chosenLinkTurnsAutomaticOffAndMusicBufferAutoRemovesTheValue() {
        val a = open()
        // Picking a link stores its enum name and sets the automatic choice to false.
        a.chooseWifiLink(WirelessHotspotMode.EXTERNAL_WIFI)
        assertEquals("EXTERNAL_WIFI", airplay().getString("wireless_hotspot_mode", null))
        assertFalse(airplay().getBoolean("wireless_hotspot_auto_select", true))

        // A value is stored first so the test can show that the first choice removes the key
        // rather than writing a number.
        airplay().edit().putInt("media_buffer_ms", 500).commit()
        a.chooseMusicBuffer()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.window!!.decorView.findViewWithTag<android.view.ViewGroup>("choice-list")
        // The picker's rows sit in a group tagged "choice-list"; the first row is clicked, then OK
        // confirms it.
        list.getChildAt(0).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(airplay().contains("media_buffer_ms"))
    }

    @Test
    fun carHotspotDetailsWithAShortPasswordShowTheErrorAndSaveNothing() {
        val a = open()
        val ssid = android.widget.EditText(a).apply { setText("CarNet") }
        val pass = android.widget.EditText(a).apply { setText("1234567") }
        val error = TextView(a)
        var saved = 0
        // The on-show listener built below receives the dialog, both fields, the error view, a
        // callback that counts saves, and the activity.
        val dialog = AlertDialog.Builder(a).setView(a.column().apply { addView(ssid); addView(pass); addView(error) })
            .setPositiveButton("Save", null).create()
        dialog.setOnShowListener(DiPlayActivityLambda289(dialog, pass, ssid, error, { saved++ }, a))
        dialog.show()
        // The show listener is dispatched through the main looper, so the looper is drained before
        // the button is pressed.
        idle()
        // A 7-character password is refused: the error view shows the password reason, nothing is
        // stored and the callback does not run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(a.getString(com.carup.car.R.string.hs273_cause_pw), error.text.toString())
        assertNull(airplay().getString("manual_hotspot_ssid", null))
        assertEquals(0, saved)
        // With 8 characters the name is stored, the callback runs once and the dialog closes.
        pass.setText("12345678")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("CarNet", a.storedSsid())
        assertEquals(1, saved)
        assertFalse(dialog.isShowing)
    }

    /**
     * The car battery switch: on, the network ADB port is persisted through su; off, a persisted
     * port is cleared (su refuses here, so through the car's adbd).
     */
    @Test
    fun batterySwitchPersistsAndClearsTheNetworkAdbPort() {
        val a = open()
        // Finds the battery switch among all views by its content description.
        val switch = views(a.window.decorView).filterIsInstance<Switch>().first { it.contentDescription == a.getString(com.carup.car.R.string.battery_to_iphone) }
        val suLog = java.io.File(System.getenv("SU_STAND_IN_LOG")!!)
        // Lines already in the log are counted so that only commands written after the toggle are
        // searched.
        val before = if (suLog.exists()) suLog.readLines().size else 0
        switch.toggle()
        until("su to persist the port") { suLog.exists() && "setprop persist.adb.tcp.port 5555" in suLog.readLines().drop(before) }
        // The property is reported as persisted so that switching off has a port to clear.
        ShadowSystemProperties.override("persist.adb.tcp.port", "5555")
        // The daemon accepts the app's own ADB key on port 5555 and is closed by use when the
        // block ends; its commands list is what the wait below searches.
        LoopbackAdbDaemon(listOf(AdbKeys.load(app).public)).start(5555).use { adbd ->
            switch.toggle()
            until("adbd to clear the port") { adbd.commands.any { it.startsWith("setprop persist.adb.tcp.port ''") } }
        }
    }

    /** The car hotspot panel says the hotspot is off and switches it on; Android 8 and later let no app do that, so its settings open. */
    @Test
    fun manualHotspotPanelSwitchesTheHotspotOn() {
        // Manual mode with the automatic choice off makes the page show the manual hotspot panel.
        airplay().edit().putBoolean("wireless_hotspot_auto_select", false).putString("wireless_hotspot_mode", "MANUAL").commit()
        val a = open()
        views(a.window.decorView).filterIsInstance<android.widget.Button>().single { it.text == "Turn the hotspot on" }.performClick()
        // The started intent is peeked rather than consumed, and it is polled because it may
        // arrive after the click returns.
        until("the hotspot settings") { shadowOf(a).peekNextStartedActivity()?.action == "android.settings.TETHER_SETTINGS" }
    }

    /** Through root, a save while the hotspot is off keeps the details for the next start and starts no hotspot. */
    @Test
    fun rootSaveWhileTheHotspotIsOffKeepsTheDetails() {
        val a = open()
        // The draft name and password are set before start so the save has details to work with.
        QrBitmap.draftName = "CarNet"
        QrBitmap.draftPassword = "12345678"
        QrBitmap.start(a.settingsKit, HotspotSettingsPage.Kind.SAVE, true)
        // The job is over once running becomes null; only then is result read.
        until("the save") { QrBitmap.running == null }
        assertEquals(true, QrBitmap.result?.ok)
        assertEquals("CarNet", a.storedSsid())
    }
}
