/*
 * Checks how ScreenRotation turns a rotation choice into an activity's requested orientation, and
 * how it reads the saved choice back. The static trial field is set before each apply call, and
 * the After hook clears it so no later test starts with a trial in place. The saved choice is the
 * "screen_rotation" string in the "diplay" preferences file.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.app.Application
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "port")
class ScreenRotationTest {
    @After fun clearTrial() { ScreenRotation.trial = null }

    @Test
    fun choicesMapToOrientationsOnAPortraitDeviceAndAutoRestores() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // On the port qualifier the expected values are the platform orientation constants: R0
        // portrait (1), R90 landscape (0), R180 reverse portrait (9) and R270 reverse landscape
        // (8).
        val expected = mapOf(
            ScreenRotation.Choice.R0 to 1, ScreenRotation.Choice.R90 to 0,
            ScreenRotation.Choice.R180 to 9, ScreenRotation.Choice.R270 to 8,
        )
        for ((choice, orientation) in expected) {
            ScreenRotation.trial = choice
            assertTrue(ScreenRotation.apply(activity))
            assertEquals(choice.name, orientation, activity.requestedOrientation)
        }
        ScreenRotation.trial = ScreenRotation.Choice.AUTO
        // AUTO makes apply return false and restores the unspecified orientation, -1.
        assertFalse(ScreenRotation.apply(activity))
        assertEquals(-1, activity.requestedOrientation)
    }

    @Test
    fun savedChoiceFallsBackToAuto() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("diplay", Context.MODE_PRIVATE)
        prefs.edit().putString("screen_rotation", "90").commit()
        assertEquals(ScreenRotation.Choice.R90, ScreenRotation.saved(context))
        // "45" matches no choice, so saved falls back to AUTO rather than failing.
        prefs.edit().putString("screen_rotation", "45").commit()
        assertEquals(ScreenRotation.Choice.AUTO, ScreenRotation.saved(context))
    }
}
