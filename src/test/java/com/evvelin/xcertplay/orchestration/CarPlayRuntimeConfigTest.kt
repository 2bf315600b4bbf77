/*
 * Writes raw strings to the AirPlay preferences, loads CarPlayRuntimeConfig from them and checks
 * each field it reads. An exact enum name is taken, and an unknown or differently cased one falls
 * back to that field's default. Free text such as the SSID is kept as written, and a key that was
 * never written gives its default.
 */
package com.evvelin.xcertplay.orchestration

import android.app.Application
import com.evvelin.xcertplay.AirPlayPersistence
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CarPlayRuntimeConfigTest {
    @Test
    fun storedNamesAreReadAndUnknownOnesGiveTheDefault() {
        val app = RuntimeEnvironment.getApplication()
        // apply updates the in-memory preferences at once, so load on the next line already sees
        // these values.
        AirPlayPersistence.prefs(app).edit()
            .putString("wireless_hotspot_mode", "MANUAL")
            .putString("mfi_target", "NOT_A_TARGET")
            .putString("wireless_ip_strategy", "ipv4_only")
            .putString("manual_hotspot_ssid", "Car")
            .apply()
        val config = CarPlayRuntimeConfig.load(app)
        assertEquals(WirelessHotspotMode.MANUAL, config.wirelessHotspotMode)
        // Names must match exactly: an unknown or differently cased name falls back.
        assertEquals(MfiTarget.USB_CH341, config.mfiTarget)
        // The lower-case "ipv4_only" is not taken as a name, so the strategy falls back to
        // IPV4_PREFERRED_DUAL.
        assertEquals(WirelessIpStrategy.IPV4_PREFERRED_DUAL, config.wirelessIpStrategy)
        assertEquals("Car", config.manualHotspotSsid)
        // No band was stored, so AUTO comes back as the default.
        assertEquals(ManualHotspotBand.AUTO, config.manualHotspotBand)
    }
}
