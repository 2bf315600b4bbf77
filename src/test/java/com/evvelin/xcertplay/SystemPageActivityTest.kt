/*
 * Drives SystemPageActivity with Robolectric on two paths. Launched with an intent extra that
 * holds a settings page, it starts that page and stays open, then finishes once it resumes after
 * the user comes back. Launched without the extra, it shows a toast and finishes during setup.
 */
package com.evvelin.xcertplay

import android.app.Application
import android.content.Intent
import android.provider.Settings
import com.carup.car.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemPageActivityTest {
    @Test
    fun opensThePageAndClosesOnReturn() {
        val page = Intent(Settings.ACTION_WIFI_SETTINGS)
        val launch = Intent(RuntimeEnvironment.getApplication(), SystemPageActivity::class.java)
            .putExtra("com.evvelin.xcertplay.extra.SYSTEM_PAGE", page)
        val controller = Robolectric.buildActivity(SystemPageActivity::class.java, launch).setup()
        val activity = controller.get()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(activity.isFinishing)
        // A pause followed by a resume is the return from the opened page, and only then does the
        // activity finish; the first resume during setup must not finish it.
        controller.pause().resume()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAPageItToastsAndFinishes() {
        val activity = Robolectric.buildActivity(SystemPageActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        // The toast text is the app's string resource, so changing that resource changes the
        // expected text as well.
        assertEquals(activity.getString(R.string.open_this_setting_from_your_car_s_settings_app), ShadowToast.getTextOfLatestToast())
    }
}
