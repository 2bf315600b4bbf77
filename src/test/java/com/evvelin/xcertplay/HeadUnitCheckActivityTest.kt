/*
 * Runs the head-unit check screen under Robolectric and walks its whole flow. The screen reads its
 * inputs and lists each finding; the Bluetooth fix turns the adapter on, after which the screen
 * reads again. Recheck also reads again, and the sidebar leads back to the main pages. The screen
 * reads on its own, so the test runs the main looper and polls the activity's inputs field until
 * it is non-null. A shadow makes the tethering service report a Wi-Fi pattern that it would
 * otherwise never provide here.
 */
package com.evvelin.xcertplay

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.carup.car.R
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The phone OS's tethering service, which never starts under Robolectric: this head unit can tether Wi-Fi. */
@Implements(className = "android.net.TetheringManager", isInAndroidSdk = false)
class TetheringShadow {
    /**
     * "wlan\\d" matches wlan0 to wlan9 as interfaces that can tether Wi-Fi.
     */
    @Implementation fun getTetherableWifiRegexs(): Array<String> = arrayOf("wlan\\d")
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [TetheringShadow::class])
class HeadUnitCheckActivityTest {
    /**
     * Returns the first visible, clickable view whose text or content description equals the text.
     * A hidden group is skipped along with all its children.
     */
    private fun find(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v.isClickable && ((v is TextView && v.text.toString() == text) || v.contentDescription?.toString() == text)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Polls up to 500 times at 10 ms, running the main looper each time, so about 5 s at most. On
     * timeout it returns without failing, and the next assertion fails instead.
     */
    private fun waitRead(a: HeadUnitCheckActivity) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (a.inputs != null) return
            Thread.sleep(10)
        }
    }

    @Test
    fun readsShowsFixesRechecksAndLeadsBack() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // With the adapter off, the Bluetooth finding gets the Bluetooth fix.
        adapter.disable()
        // The car has a Bluetooth settings page, so the Bluetooth fix is offered.
        val app = RuntimeEnvironment.getApplication()
        // Makes the Bluetooth settings intent resolve to an activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Bluetooth" } })
        val a = Robolectric.buildActivity(HeadUnitCheckActivity::class.java).setup().get()
        waitRead(a)
        val root = a.window.decorView
        // Each finding is listed; Bluetooth is off, so its fix is offered.
        for (title in listOf(R.string.chk_usb, R.string.chk_video, R.string.chk_bluetooth, R.string.chk_wifi,
                R.string.chk_port, R.string.chk_microphone, R.string.chk_android)) {
            assertNotNull(a.getString(title), find(root, a.getString(title)))
        }
        val bluetooth = a.findings.first { it.title.id == R.string.chk_bluetooth }
        assertEquals(HeadUnitFixes.Fix.BLUETOOTH, bluetooth.fix)
        // The fix switches the adapter on (HeadUnitFixesAction), then the check reads again.
        find(a.window.decorView, a.getString(R.string.chk_fix))!!.performClick()
        // Checked right after the click, so the fix turns the adapter on before performClick
        // returns.
        assertTrue(adapter.isEnabled)
        waitRead(a)
        // Once the adapter is on, the new reading offers no Bluetooth fix.
        assertEquals(null, a.findings.first { it.title.id == R.string.chk_bluetooth }.fix)
        // Recheck reads again.
        find(a.window.decorView, a.getString(R.string.chk_recheck))!!.performClick()
        // Recheck clears the earlier inputs at once, before the new read finishes.
        assertEquals(null, a.inputs)
        waitRead(a)
        assertNotNull(a.inputs)
        // The v11 sidebar leads back to the main pages.
        find(a.window.decorView, a.getString(R.string.settings))!!.performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals("com.evvelin.xcertplay.DiPlayActivity", next.component!!.className)
        assertEquals("settings", next.getStringExtra("page"))
        // Leaving through the sidebar also finishes the check screen.
        assertTrue(a.isFinishing)
    }
}
