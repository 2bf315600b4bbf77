/*
 * Calls the main activity's connection members directly and checks their effects: preferences
 * written, dialogs dismissed, intents started, the boot log, and shared objects such as
 * HostLaunch, ConnectionProgress and SteeringWheelKeys. Robolectric's shadows set the platform's
 * answers, such as app-op modes and the Bluetooth adapter's enabled flag. Tests that change
 * process-wide values restore them in finally blocks.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.app.AppOpsManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.widget.TextView
import com.evvelin.xcertplay.standin.IphoneUsbStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main activity's connection members: the cluster map check and the Bluetooth wait. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class DiPlayConnectionTest {

    private fun activity() = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()

    @Test
    fun checkAndEnableWaitsForUsageAccess() {
        val activity = activity()
        val status = TextView(activity)
        val dialog = AlertDialog.Builder(activity).setPositiveButton("Check and enable", null).create()
        dialog.show()
        val prefs = activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        val ops = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Usage access not yet given (the adb command not yet run).
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED)

        // The click handler is built with the dialog, the status view and the activity, and called
        // with a null view.
        DiPlayActivityLambda269(dialog, status, activity).onClick(null)
        // Without usage access the status shows the not-enabled text, the dialog stays open and
        // cluster_map_enabled stays false.
        assertEquals(activity.getString(com.carup.car.R.string.permission_not_enabled), status.text.toString())
        assertTrue(dialog.isShowing)
        assertFalse(prefs.getBoolean("cluster_map_enabled", false))

        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
        DiPlayActivityLambda269(dialog, status, activity).onClick(null)
        // Once the mode is allowed, the same click saves cluster_map_enabled and closes the
        // dialog.
        assertTrue(prefs.getBoolean("cluster_map_enabled", false))
        assertFalse(dialog.isShowing)
    }

    /** The iPhone plugged in after a person's Cancel: the wired connection starts again. */
    @Test
    fun anIphonePluggedInAfterCancelConnectsWired() {
        val activity = activity()
        // Drains the intents started by the activity's own launch, so the next one read is the one
        // the USB broadcast caused.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        HostLaunch.live = null
        HostLaunch.personStopped("Cancel tapped")
        try {
            activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, IphoneUsbStandIn().device))
            shadowOf(Looper.getMainLooper()).idle()
            // The attach starts CarPlayHostActivity as a wired connection and clears the
            // after-cancel flag.
            assertEquals(CarPlayHostActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
            assertEquals(ConnectionProgress.Phase.CONNECTING, ConnectionProgress.state.phase)
            assertFalse(ConnectionProgress.state.wireless)
            assertFalse(ConnectionProgress.state.iphoneAfterCancel)
        } finally {
            // userStopped is process-wide, so it is cleared even when an assertion fails.
            HostLaunch.userStopped = false
        }
    }

    @Test
    fun bluetoothThatStaysOffOpensItsSettingsOnlyWhenAPersonAsked() {
        val activity = activity()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // With true nothing is started; with false the Bluetooth settings screen opens, so only
        // that call leaves an intent behind.
        activity.bluetoothDidNotStayOn(adapter, true)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        activity.bluetoothDidNotStayOn(adapter, false)
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun automaticWirelessStartSwitchesBluetoothOnFirst() {
        val activity = activity()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(false)
        activity.autoStartWaiting = true
        // With Bluetooth off, the automatic wait ends at once and the adapter is asked to enable;
        // the idle lets that finish.
        activity.connectWhenRadiosReady(true, 0L)
        assertFalse(activity.autoStartWaiting)
        shadowOf(Looper.getMainLooper()).idle()
        // Bluetooth was asked to come on; the wait ends when it is on.
        assertTrue(adapter.isEnabled)
    }

    @Test
    fun aFreshStartConnectsByItselfOnlyWhenAskedTo() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Each call builds a fresh activity, lets two seconds of main-looper time pass, and looks
        // in the xcertplay-boot log for the automatic wireless connect line; clearing the log
        // first keeps an earlier activity's line from counting.
        fun connects(): Boolean {
            org.robolectric.shadows.ShadowLog.clear()
            Robolectric.buildActivity(DiPlayActivity::class.java).setup()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            return org.robolectric.shadows.ShadowLog.getLogsForTag("xcertplay-boot")
                .any { it.msg == "connect(wireless=true, automatic=true)" }
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertTrue(connects())
        app.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit().putBoolean("auto_connect", false).commit()
        assertFalse(connects())
    }

    /**
     * Back on the projection screen opens the home screen over it: the cover watch that the
     * projection's pause starts stops on its next tick, since an activity of the app is started.
     */
    @Test
    fun theHomeScreenOverTheProjectionStopsItsCoverWatch() {
        val screen = Robolectric.buildActivity(CarPlayHostActivity::class.java).setup()
        // pictureStream is global and set only for this test, so the finally block resets it and
        // destroys the screen.
        CarPlayBackgroundSession.pictureStream = true
        try {
            screen.pause()
            assertTrue(screen.get().coverWatch != null)
            // Starting DiPlayActivity, then stopping the screen and idling one second, lets the
            // watch's next tick see an app activity and clear itself.
            Robolectric.buildActivity(DiPlayActivity::class.java).setup()
            screen.stop()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            assertEquals(null, screen.get().coverWatch)
        } finally {
            CarPlayBackgroundSession.pictureStream = false
            screen.destroy()
        }
    }

    /** The app starts with the wheel keys learned before (saved in the preferences before it started). */
    @Test
    @org.robolectric.annotation.experimental.LazyApplication(org.robolectric.annotation.experimental.LazyApplication.LazyLoad.ON)
    fun theAppStartsWithTheLearnedWheelKeys() {
        // Clears any mapping a previous test installed, so a key found afterwards can only come
        // from the preferences file.
        com.evvelin.xcertplay.airplay.SteeringWheelKeys.install(emptyMap<Any, Any>())
        // LazyApplication delays creating the application until getApplication below, so the
        // preferences XML can be placed in its shared_prefs directory first.
        val prefs = java.io.File(org.robolectric.RuntimeEnvironment.getTempDirectory().createIfNotExists("com.carup.car-dataDir").toFile(), "shared_prefs")
        prefs.mkdirs()
        // A SharedPreferences file holding one int entry, next = 301, which the started app must
        // map to WheelAction.NEXT.
        java.io.File(prefs, "diplay_wheel_keys.xml").writeText("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map><int name=\"next\" value=\"301\" /></map>\n")
        org.robolectric.RuntimeEnvironment.getApplication()
        assertEquals(com.evvelin.xcertplay.airplay.WheelAction.NEXT, com.evvelin.xcertplay.airplay.SteeringWheelKeys.byKeyCode[301])
    }
}
