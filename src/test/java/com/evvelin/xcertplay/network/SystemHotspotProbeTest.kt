/*
 * Saves two hotspot configurations through WifiManager's setWifiApConfiguration, looked up by
 * name, and checks what SystemHotspotProbe.read returns for each. The first has a name and a
 * passphrase. The second has only a name, and the probe gives an empty passphrase for it. The
 * hotspot is never started, so the probe reports it neither on nor starting.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SystemHotspotProbeTest {
    @Test
    fun savedHotspotGivesItsNameAndPassphraseAndAnOpenOneAnEmptyPassphrase() {
        val app = RuntimeEnvironment.getApplication()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val save = WifiManager::class.java.getMethod("setWifiApConfiguration", WifiConfiguration::class.java)
        save.invoke(wifi, WifiConfiguration().apply { SSID = "Car-1"; preSharedKey = "secret123" })
        assertEquals(SystemHotspotProbe.Credentials("Car-1", "secret123"), SystemHotspotProbe.read(app))
        // No preSharedKey is set here, so read must turn the missing key into an empty string
        // rather than null.
        save.invoke(wifi, WifiConfiguration().apply { SSID = "Car-2" })
        assertEquals(SystemHotspotProbe.Credentials("Car-2", ""), SystemHotspotProbe.read(app))
        assertEquals(false, SystemHotspotProbe.isOnOrStarting(app))
    }
}
