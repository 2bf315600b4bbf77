/*
 * Adds the dock position and car Bluetooth audio rows to a plain vertical column on a real
 * activity and checks that using them writes the shared preferences. The dock row opens a choice
 * dialog that stores only on the positive button. The audio row holds a switch whose state is read
 * back through CarBluetoothAudio.enabled.
 */
package com.renbedor.v11

import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import com.evvelin.xcertplay.DiPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** v11's own settings rows on the real activity: the dock position picker and car Bluetooth audio. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRowsTest {
    @Test
    fun dockPositionAndCarBluetoothAudioAreStored() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
        val a = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        // A bare column is enough: each addSetting appends one row, so the dock row is child 0 and
        // the audio row is child 1.
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        DockPosition.addSetting(a, col)
        CarBluetoothAudio.addSetting(a, col)
        col.getChildAt(0).performClick()
        // Idling lets the click show its dialog before the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog lists automatic, driver's side, bottom; bottom is stored as 1.
        dialog.window!!.decorView.findViewWithTag<ViewGroup>("choice-list").getChildAt(2).performClick()
        // The choice is stored only when the positive button confirms it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, prefs.getInt("carplay_dock_position", 0))

        // Car Bluetooth audio starts off on a fresh install; the switch is the second child of its
        // row.
        assertTrue(!CarBluetoothAudio.enabled(a))
        ((col.getChildAt(1) as ViewGroup).getChildAt(1) as Switch).performClick()
        assertTrue(CarBluetoothAudio.enabled(a))
    }
}
