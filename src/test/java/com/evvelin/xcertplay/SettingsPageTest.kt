/*
 * Drives DiPlayActivity's settings page as a user would. Rows are found by their shown text or
 * content description and tapped, and the dialog each one opens is answered through its list and
 * its OK button. Results are read from the "xcertplay_airplay" and "diplay" preferences, from the
 * value a row shows, and from static state that the hotspot and wheel-key tests reset themselves.
 * Work that finishes later, such as the ADB check and the hotspot jobs, is awaited by polling with
 * the main looper drained between polls and a 20-second limit.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LoopbackAdbDaemon
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.hud.BydAutoserviceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings page through the real activity: a row per section is tapped, its dialog answered, the setting checked. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w640dp-h1400dp-port-mdpi")
class SettingsPageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun airplay() = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
    private fun diplay() = app.getSharedPreferences("diplay", Context.MODE_PRIVATE)

    /**
     * Opens straight on the settings page and drains the main looper, so work posted during setup
     * has run before a test inspects the page.
     */
    private fun open(): DiPlayActivity {
        val intent = Intent(app, DiPlayActivity::class.java).putExtra("page", "settings")
        return Robolectric.buildActivity(DiPlayActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Searches depth first and skips hidden views together with their whole subtree. Children are
     * tried before the view itself, and a match is the exact text of a TextView or the exact
     * content description.
     */
    private fun find(view: View, name: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), name)?.let { return it }
        return view.takeIf { (it as? TextView)?.text?.toString() == name || it.contentDescription?.toString() == name }
    }

    private fun page(a: DiPlayActivity) = a.window.decorView

    /**
     * The matched view may not be clickable, so the tap climbs its parents to the first clickable
     * one. A missing label fails the test, and the looper is drained so the click's effects take
     * hold.
     */
    private fun tap(root: View, name: String) {
        var v: View? = find(root, name) ?: error("no \"$name\" shown")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        idle()
    }

    private fun dialogRoot(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Assumes each row is laid out with the label's parent holding the value as its second child,
     * a TextView.
     */
    private fun rowValue(a: DiPlayActivity, name: String): String {
        val row = find(page(a), name)!!.parent as ViewGroup
        return (row.getChildAt(1) as TextView).text.toString()
    }

    /** A row of the connection, audio, identity and location sections: each stores its setting and re-renders. */
    @Test
    fun rowsStoreTheirSettingAndRerender() {
        // Stored before the activity opens so the brand row first shows "BYD".
        AirPlayPersistence.saveOemLabel(app, "BYD")
        val a = open()
        // Tapping the automatic-choice row turns that setting off.
        tap(page(a), a.getString(R.string.link_mode_auto_select))
        assertFalse(airplay().getBoolean("wireless_hotspot_auto_select", true))
        tap(page(a), a.getString(R.string.wireless_link_row))
        // A picker is answered by tapping the option's label and then OK, after which the row
        // shows the chosen option's label.
        tap(dialogRoot(), a.getString(R.string.chk_mode_external))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("EXTERNAL_WIFI", airplay().getString("wireless_hotspot_mode", null))
        assertEquals(a.getString(R.string.chk_mode_external), rowValue(a, a.getString(R.string.wireless_link_row)))

        tap(page(a), a.getString(R.string.contrib_audio_home_media_channel_label))
        tap(dialogRoot(), a.getString(R.string.audio_channel_n, 2))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(2, airplay().getInt("media_audio_channel", 0))
        assertEquals(a.getString(R.string.audio_channel_n, 2), rowValue(a, a.getString(R.string.contrib_audio_home_media_channel_label)))

        assertEquals("BYD", rowValue(a, a.getString(R.string.brand_logo)))
        // Resetting the identity stores an empty label, and the brand row then shows nothing.
        tap(page(a), a.getString(R.string.reset_identity))
        assertEquals("", AirPlayPersistence.loadOemLabel(app))
        assertTrue(rowValue(a, a.getString(R.string.brand_logo)).isEmpty())

        // Options show their labels, in the picker and the row.
        tap(page(a), a.getString(R.string.cluster_theme))
        tap(dialogRoot(), a.getString(R.string.cluster_theme_simple))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The theme goes to its own "diplay_cluster_layout" file and is stored by its enum name
        // "SIMPLE", while the picker and the row show the label.
        assertEquals("SIMPLE", app.getSharedPreferences("diplay_cluster_layout", Context.MODE_PRIVATE).getString("theme", null))
        assertEquals(a.getString(R.string.cluster_theme_simple), rowValue(a, a.getString(R.string.cluster_theme)))
    }

    /** The cluster map's size (which the projection screen reads) and the CarPlay size are picked in their rows. */
    @Test
    fun clusterMapSizeAndCarPlaySizeArePicked() {
        val a = open()
        tap(page(a), a.getString(R.string.cluster_map_scale))
        tap(dialogRoot(), a.getString(R.string.percent_n, 100))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(100, airplay().getInt("cluster_map_scale_percent", 0))
        // Picking the map scale leaves the CarPlay size row at its medium label.
        assertEquals(a.getString(R.string.carplay_size_medium), rowValue(a, a.getString(R.string.carplay_size)))
        tap(page(a), a.getString(R.string.carplay_size))
        tap(dialogRoot(), a.getString(R.string.carplay_size_small))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The small size is stored as a physical width of 300 mm, not as a name.
        assertEquals(300, airplay().getInt("display_width_physical_mm", 0))
    }

    /** The CarPlay icon row: the picked image goes to the crop screen, whose answer redraws the page. */
    @Test
    fun pickedIconIsCroppedFirst() {
        val a = open()
        tap(page(a), a.getString(R.string.carplay_icon))
        // The tap starts a content picker for a result, which the test answers itself with an
        // image URI.
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = Uri.parse("content://picked/image")
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        // The picked image is not used directly: the crop screen is started with the same URI.
        val crop = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(ImageCropActivity::class.java.name, crop.component!!.className)
        assertEquals(image, crop.data)
        // No icon file is written before the crop screen answers.
        assertFalse(File(a.filesDir, "airplay-icon.png").exists())
    }

    @Test
    fun carHotspotDetailsAreCheckedBeforeTheyAreSaved() {
        airplay().edit().putBoolean("wireless_hotspot_auto_select", false).putString("wireless_hotspot_mode", "MANUAL").commit()
        val a = open()
        // On this Android the app cannot configure the hotspot: v11's manual panel offers the details.
        tap(page(a), "Save hotspot details")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = ArrayList<EditText>()
        // Collects the edit fields in tree order, so the name field comes first and the password
        // second.
        fun collect(v: View) { if (v is EditText) fields += v; if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i)) }
        collect(dialog.window!!.decorView)
        fields[0].setText("CarNet")
        fields[1].setText("1234567")
        // A 7-character password is refused: nothing is stored, and the password reason appears
        // inside the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(airplay().getString("manual_hotspot_ssid", null))
        assertNotNull(find(dialog.window!!.decorView, a.getString(R.string.hs273_cause_pw)))
        fields[1].setText("12345678")
        // With 8 characters the name is saved, and the page reports it as "Saved hotspot: CarNet".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("CarNet", airplay().getString("manual_hotspot_ssid", null))
        assertNotNull(find(page(a), "Saved hotspot: CarNet"))
    }

    @Test
    fun rotationTrialIsKeptAndResolutionStaysInBounds() {
        val a = open()
        tap(page(a), a.getString(R.string.screen_rotation))
        // Choosing R90 and pressing OK starts a trial: the static trial holds R90 while nothing is
        // saved yet.
        tap(dialogRoot(), a.rotationLabel(ScreenRotation.Choice.R90))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(ScreenRotation.Choice.R90, ScreenRotation.trial)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The second OK keeps the trial, so the trial is cleared, "90" is saved and the row shows
        // the R90 label.
        idle()
        assertNull(ScreenRotation.trial)
        assertEquals("90", diplay().getString("screen_rotation", null))
        assertEquals(a.rotationLabel(ScreenRotation.Choice.R90), rowValue(a, a.getString(R.string.screen_rotation)))

        // Walks the whole page and keeps the last SeekBar found in depth-first order.
        val bar = find(page(a), a.getString(R.string.resolution)).let { _ ->
            var found: SeekBar? = null
            fun walk(v: View) { if (v is SeekBar) found = v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
            walk(page(a)); found!!
        }
        bar.progress = 2
        // Setting progress in code fires no start or end of a drag, so the stop-tracking callback
        // is called by hand; progress 2 is then saved as 8 tenths and the row shows 80%.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(8, airplay().getInt("display_scale_tenths", 0))
        assertEquals("80%", rowValue(a, a.getString(R.string.resolution)))
    }

    @Test
    fun anotherPairedIphoneIsChosenThenForgotten() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val first: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:01")
        val second: BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:02")
        shadowOf(first).setName("iPhone")
        shadowOf(second).setName("iPhone")
        // Both bonded phones have the same name, so the picker tells them apart by the end of the
        // address, as in "iPhone · 44:02".
        shadowOf(adapter).setBondedDevices(setOf(first, second))
        // The first phone is stored as the current one before the page opens.
        diplay().edit().putString("phone_address", first.address).putString("phone_name", "iPhone").commit()
        val a = open()
        tap(page(a), a.getString(R.string.switch_iphone))
        tap(dialogRoot(), "iPhone · 44:02")
        assertEquals(second.address, diplay().getString("phone_address", null))
        assertEquals(a.getString(R.string.switching_iphone, "iPhone"), ShadowToast.getTextOfLatestToast())
        // The page is redrawn before the forget row is tapped.
        a.render()
        tap(page(a), a.getString(R.string.forget_iphone))
        // Forgetting clears the stored address and sets the waiting state again.
        assertNull(diplay().getString("phone_address", null))
        assertTrue(a.pendingWireless)
        // The page no longer names the forgotten phone.
        assertNotNull(find(page(a), a.getString(R.string.choose_iphone)))
    }

    /**
     * The hotspot page's actions (v11 shows the page only where the app can configure the hotspot,
     * Android 7.1 and older; this host is Android 15, so its handlers are driven directly): a
     * refused switch is retried through root, and the QR of the name and password is shown.
     */
    @Test
    fun hotspotSwitchIsRetriedThroughRootAndItsQrShown() {
        val a = open()
        // Asks for the hotspot to switch on; this first attempt ends with a result that is not ok.
        HotspotSettingsPageToggle(a.settingsKit, 0).invoke(true)
        waitForHotspot()
        assertEquals(false, QrBitmap.result?.ok)
        // The runner, given that failed result, opens a dialog whose OK starts the retry.
        HotspotSettingsPageRunner(a.settingsKit, QrBitmap.result!!, 0).invoke()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForHotspot()
        // The stand-in `su` refuses root here: the retry ends as HS-04-ROOT, through root.
        assertEquals("HS-04-ROOT", QrBitmap.result?.code)
        assertTrue(QrBitmap.result!!.viaRoot)
        // The click listener gets the Wi-Fi text built from the name and password, and isOpen
        // confirms its QR is showing.
        WifiModeClickListener(a, 0, QrBitmap.wifiText("CarUp-1", "12345678")).onClick(null)
        assertTrue(QrBitmap.isOpen())
        // The static result is cleared so later tests do not see this one.
        QrBitmap.result = null
    }

    /** Saving the hotspot checks the name (1-32 UTF-8 bytes) and the password (8-63 characters) first. */
    @Test
    fun hotspotSaveChecksNameAndPassword() {
        val a = open()
        QrBitmap.draftName = "CarUp-1"
        QrBitmap.draftPassword = "1234567"
        WifiModeThunk(a.settingsKit, 14).invoke()
        // The password is checked: 7 characters give HS-02-PW, and no passphrase is stored.
        assertEquals("HS-02-PW", QrBitmap.result?.code)
        assertNull(airplay().getString("manual_hotspot_passphrase", null))
        // Each 车 is 3 UTF-8 bytes, so 11 of them make 33 bytes, one over the 32-byte limit; that
        // gives HS-03-NAME even with a valid password.
        QrBitmap.draftName = "车".repeat(11)
        QrBitmap.draftPassword = "12345678"
        WifiModeThunk(a.settingsKit, 14).invoke()
        assertEquals("HS-03-NAME", QrBitmap.result?.code)
        // The drafts and the result are static, so they are reset for later tests.
        QrBitmap.draftName = null
        QrBitmap.draftPassword = null
        QrBitmap.result = null
    }

    @Test
    fun adbCheckAnswersInTheBydOutputs() {
        val a = open()
        // The tap starts the check, and adbResult waits until the line no longer reads the
        // checking text.
        tap(page(a), a.getString(R.string.adb_check))
        // No car here: the local ADB is off or can't be reached.
        assertTrue(adbResult(a) in listOf(a.getString(R.string.adb_off), a.getString(R.string.adb_check_failed)))
    }

    /** The ADB check's result line once the check is over (20 s at most). */
    private fun adbResult(a: DiPlayActivity): String {
        val end = System.currentTimeMillis() + 20_000
        // Keeps polling while the line reads the checking text; after 20 seconds it returns
        // whatever is shown, and an assertion would then reject it.
        while (a.adbStatus?.text?.toString() == a.getString(R.string.adb_checking) && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
        return a.adbStatus!!.text.toString()
    }

    /**
     * Back from learning, the settings page shows the result (toast and flashed row) and each
     * learned key by its action's name; Forget drops the key from the live table too.
     */
    @Test
    fun theLearningResultAndTheLearnedKeysAreShownAndForgetDropsTheKey() {
        // Stores a learned key, code 301 for NEXT, and installs the stored table as the live one
        // before the page opens.
        QrBitmap.save(app, mapOf(WheelAction.NEXT to 301))
        SteeringWheelKeys.install(QrBitmap.load(app))
        // A pending result set before opening is read when the page opens: one updated key gives
        // "1 keys updated" both in a toast and on the flashed row.
        QrBitmap.pendingFlash = WheelFlash(listOf(WheelAction.NEXT), emptySet<Any>(), 1)
        val a = open()
        assertEquals("1 keys updated", ShadowToast.getTextOfLatestToast())
        assertEquals("1 keys updated", (a.wheelFlashRow as TextView).text.toString())
        // The learned key's row is labelled with the action name, Next, and shows the code after a
        // # sign.
        assertEquals("#301", rowValue(a, "Next"))
        tap(page(a), a.getString(R.string.wheel_key_forget))
        // Forget empties both the stored table and the live lookup by key code.
        assertTrue(QrBitmap.load(app).isEmpty())
        assertEquals(null, SteeringWheelKeys.byKeyCode[301])
    }

    /**
     * The car's ADB (its adbd stand-in, with the car's readings): the section checks it as it
     * opens; with the battery switch on, the check's result stays shown after it is applied.
     */
    @Test
    fun adbCheckStartsWithTheSectionAndItsBatteryResultStays() {
        // The daemon accepts the app's ADB key and answers commands through BydAutoserviceStandIn.
        // It starts before the page opens so the check run as the section opens can reach it, and
        // use closes it afterwards.
        LoopbackAdbDaemon(listOf(AdbKeys.load(app).public), shell = BydAutoserviceStandIn())
            .start(5555).use {
                val a = open()
                val dashboard = a.getString(R.string.adb_dashboard_sends_map, a.getString(R.string.navi_mode_full))
                // The readings 77 and 412 fill in the battery text; the expected line joins the
                // ready, dashboard and battery texts with spaces.
                val battery = a.getString(R.string.adb_battery_reading, 77, 412)
                assertEquals(a.getString(R.string.adb_access_ready) + " $dashboard $battery", adbResult(a))
                tap(page(a), a.getString(R.string.battery_to_iphone))
                // The check generation is recorded right after the battery switch is applied.
                val check = a.adbCheckGeneration
                assertEquals(a.getString(R.string.adb_access_ready) + " $dashboard $battery " +
                    a.getString(R.string.adb_battery_reconnect), adbResult(a))
                // Applied without a redraw: no later check takes the result's place.
                idle()
                assertEquals(check, a.adbCheckGeneration)
            }
    }

    /**
     * Drains first so a job that has just started is seen, then polls running every 50 ms for up
     * to 20 seconds. It does not fail on timeout itself; the assertions after it do.
     */
    private fun waitForHotspot() {
        idle()
        val end = System.currentTimeMillis() + 20_000
        while (QrBitmap.running != null && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            idle()
        }
    }
}
