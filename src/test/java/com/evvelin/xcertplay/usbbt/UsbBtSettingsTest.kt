/*
 * Checks the USB Bluetooth name: by default it is the new brand prefix plus the per-install
 * suffix. A stored old-prefix name with that same suffix is rewritten on read and written back.
 * Any other stored name is left alone.
 */
package com.evvelin.xcertplay.usbbt

import android.app.Application
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsbBtSettingsTest {
    @Test
    fun defaultNameAndMigrationKeepTheInstallSuffix() {
        val app = RuntimeEnvironment.getApplication()
        val suffix = RenbeDorHotspotName.suffix(app)
        // The suffix must be stable across calls, or the expected names below could not match.
        assertEquals(suffix, RenbeDorHotspotName.suffix(app))
        assertEquals("CarUp-$suffix", UsbBtSettings.name(app))

        UsbBtSettings.prefs(app).edit().putString("name", "RenbeDor-$suffix").commit()
        assertEquals("CarUp-$suffix", UsbBtSettings.name(app))
        assertEquals("CarUp-$suffix", UsbBtSettings.prefs(app).getString("name", null))

        // A custom name without the install suffix is not migrated.
        UsbBtSettings.prefs(app).edit().putString("name", "RenbeDor-Car").commit()
        assertEquals("RenbeDor-Car", UsbBtSettings.name(app))
    }
}
