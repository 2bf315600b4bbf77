/*
 * Drives the steering-wheel key screen under Robolectric by finding rows by label, clicking them
 * and sending key events, then checks the activity's selection, phase and refusal text. It also
 * checks what ends up in QrBitmap storage and in SteeringWheelKeys.byKeyCode. The activity's
 * companion verdict is tested alone first, then one long flow walks picking, learning, storing,
 * single-action relearning, forgetting and clearing. The later activities read what the earlier
 * ones stored, so the steps must run in this order.
 */
package com.evvelin.xcertplay

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.airplay.WheelVerdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WheelKeysActivityTest {
    /**
     * Depth-first search that returns the first clickable view whose text or content description
     * equals the label. A view that is not VISIBLE is skipped along with its whole subtree, so
     * hidden rows are never matched.
     */
    private fun find(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if (v.isClickable && ((v is TextView && v.text.toString() == text) || v.contentDescription?.toString() == text)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun tap(a: WheelKeysActivity, text: String) {
        // The !! fails the test at once when no visible clickable view has the label. Idling the
        // main looper runs posted work such as toasts and state updates before the caller asserts.
        find(a.window.decorView, text)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun press(a: WheelKeysActivity, code: Int) {
        // Both down and up are dispatched, so the activity receives a complete press whichever
        // edge it acts on.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun keyRefusal() {
        // Each assertion below checks one refusal group with a single key code, and code 0 yields
        // NONE.
        fun verdict(code: Int) = WheelKeysActivity.verdict(WheelKeyInput(code, 0, true, WheelKeySource.WINDOW)).verdict
        assertEquals(WheelVerdict.SYSTEM, verdict(KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(WheelVerdict.HARDWARE, verdict(KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(WheelVerdict.RESERVED, verdict(KeyEvent.KEYCODE_HOME))
        assertEquals(WheelVerdict.NONE, verdict(0))
        assertEquals(WheelVerdict.LEARN, verdict(KeyEvent.KEYCODE_MEDIA_NEXT))
    }

    @Test
    fun pickLearnStoreRestoreForgetClear() {
        val a = Robolectric.buildActivity(WheelKeysActivity::class.java).setup().get()
        val common = (WheelAction.Companion.getCOMMON() as List<*>).toSet()
        assertEquals(common, a.selected)
        // Each row picks the action it names: Open Maps, not a knob key.
        tap(a, "Open Maps")
        assertEquals(common + WheelAction.OPEN_MAPS, a.selected)
        // A second tap toggles Open Maps off again, so the selection is back to the common set.
        tap(a, "Open Maps")
        // Pick: drop some actions, then restore the common selection.
        for (label in listOf("Previous", "Answer", "Hang up", "Siri")) tap(a, label)
        // Only two actions remain after the four taps, so the common set is these two plus the
        // four labels tapped.
        assertEquals(setOf(WheelAction.PLAY_PAUSE, WheelAction.NEXT), a.selected)
        tap(a, "Restore common selection")
        assertEquals(common, a.selected)
        assertEquals("Restored ${common.size} common actions", ShadowToast.getTextOfLatestToast())
        // Drops the same four again so that two actions are left to learn, which is why the button
        // reads "(2)".
        for (label in listOf("Previous", "Answer", "Hang up", "Siri")) tap(a, label)
        // Learn: volume, knob and reserved keys are refused, and so is a volume change.
        tap(a, "Start learning (2)")
        assertEquals(WheelKeysActivity.Phase.LEARN, a.phase)
        press(a, KeyEvent.KEYCODE_VOLUME_UP)
        assertEquals(a.getString(R.string.wk_refused_system), a.refusal)
        press(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(a.getString(R.string.wk_refused_hardware), a.refusal)
        // The broadcast moves the refusal from the hardware text back to the system text, which
        // shows that a volume change is refused on its own and not only as a key.
        a.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION").setPackage(a.packageName)
            .putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 3)
            .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 9)
            .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 8))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(a.getString(R.string.wk_refused_system), a.refusal)
        // None of the refused inputs was stored.
        assertTrue(QrBitmap.load(a).isEmpty())
        // Two real keys are stored, and the result goes back to the main activity.
        press(a, 300)
        press(a, 301)
        // Keys are assigned in the order of the selected actions, so 300 goes to PLAY_PAUSE and
        // 301 to NEXT. Learning the last one finishes the activity.
        assertEquals(mapOf(WheelAction.PLAY_PAUSE to 300, WheelAction.NEXT to 301), QrBitmap.load(a))
        assertEquals(WheelAction.NEXT, SteeringWheelKeys.byKeyCode[301])
        assertEquals(2, QrBitmap.pendingFlash!!.updated)
        assertTrue(a.isFinishing)
        // Learning one action again, as the settings page asks for it.
        val one = Robolectric.buildActivity(WheelKeysActivity::class.java,
            Intent(a, WheelKeysActivity::class.java).putExtra("action", "siri")).setup().get()
        assertEquals(WheelKeysActivity.Phase.LEARN, one.phase)
        press(one, 302)
        assertEquals(302, QrBitmap.load(one)[WheelAction.SIRI])
        assertTrue(one.isFinishing)
        // Forget one, then clear all.
        val b = Robolectric.buildActivity(WheelKeysActivity::class.java).setup().get()
        tap(b, "Forget Play/pause")
        // Forgetting removes only Play/pause. The keys stored by the two earlier activities
        // remain.
        assertEquals(mapOf(WheelAction.NEXT to 301, WheelAction.SIRI to 302), QrBitmap.load(b))
        tap(b, b.getString(R.string.wk_clear_all))
        assertTrue(QrBitmap.load(b).isEmpty())
        assertTrue(SteeringWheelKeys.byKeyCode.isEmpty())
    }
}
