/*
 * Runs RenbeDorApplication.attachBaseContext on Robolectric's base context after placing files in
 * the app data directory. When the stored version marker differs from the package version code,
 * the first start deletes the update and preference files. It keeps the multidex record and
 * rewrites the marker to the current version. A second start, with the marker now matching, leaves
 * newly created data in place.
 */
package com.evvelin.xcertplay

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The application start after an update: RenbeDorApplication.attachBaseContext runs UpdateDataWipe. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UpdateDataWipeStartTest {
    /** Starts the application class on [base] as Android does (attachBaseContext). */
    private fun start(base: Context) {
        // getDeclaredMethod finds attachBaseContext only because RenbeDorApplication declares its
        // own override; setting it accessible allows calling the protected method.
        RenbeDorApplication::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(RenbeDorApplication(), base)
    }

    @Test
    @Suppress("DEPRECATION")
    fun wipesOnceAfterAVersionChangeAndKeepsTheMarker() {
        val app = RuntimeEnvironment.getApplication()
        val root = File(app.applicationInfo.dataDir)
        // Each planted file holds "1", so the marker starts at version 1.
        fun file(path: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText("1") }
        val marker = file("no_backup/renbedor_data_version")
        // Version code 2 differs from the marker's 1, so the first start wipes.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 2
        val staged = file("files/update/staged.apk")
        val prefs = file("shared_prefs/free_auto_staged_update.xml")
        val kept = file("shared_prefs/multidex.version.xml")

        start(app.baseContext)
        assertFalse(staged.exists())
        assertFalse(prefs.exists())
        assertTrue(kept.exists())
        // The marker now records the installed version code.
        assertEquals("2", marker.readText())

        // The next start on the same version leaves the data alone.
        val settings = file("shared_prefs/diplay.xml")
        start(app.baseContext)
        assertTrue(settings.exists())
    }
}
