/*
 * Checks that the stored appearance choice remaps colours. Under dark, listed light colours map to
 * fixed dark ones and any other colour passes through. Under light, colours come back unchanged.
 */
package com.renbedor.v11

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UiAppearanceTest {
    @Test
    fun storedDarkMapsListedLightColorsAndOnlyAppPagesFollowIt() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("diplay", Context.MODE_PRIVATE)
        prefs.edit().putString("appearance", "dark").commit()
        // White and one pale tint are listed; 0xff123456 is not, so it comes back unchanged.
        assertEquals(0xff1c2738.toInt(), UiAppearance.color(app, 0xffffffff.toInt()))
        assertEquals(0xff162b47.toInt(), UiAppearance.color(app, 0xffe8f4ff.toInt()))
        assertEquals(0xff123456.toInt(), UiAppearance.color(app, 0xff123456.toInt()))
        // Dialogs do not follow the stored dark choice: with false passed in, the result stays
        // false.
        assertEquals(false, UiAppearance.dialogDark(app, false))
        prefs.edit().putString("appearance", "light").commit()
        assertEquals(0xffffffff.toInt(), UiAppearance.color(app, 0xffffffff.toInt()))
    }
}
