/*
 * Builds a saved, connected Wi-Fi network in Robolectric's WifiManager and checks what
 * MediaCodecCompat.current reports for it. It expects the SSID without quotes in identity, null
 * pairings for the 02:00:00:00:00:00 BSSID, and the 5180 frequency in srp. It expects
 * WPA3_TRANSITION in sessionKey whenever the saved key management mixes a PSK bit with SAE. With
 * Wi-Fi off, current returns null.
 */
package com.evvelin.xcertplay.compat

import android.app.Application
import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MediaCodecCompatTest {
    @Test
    fun currentWifiNetworkForTheIphone() {
        val app = RuntimeEnvironment.getApplication()
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Wi-Fi must be on, since the last check shows current returns null otherwise.
        wifi.isWifiEnabled = true
        // addNetwork returns the id that the connection info below refers to.
        val id = wifi.addNetwork(WifiConfiguration().apply {
            SSID = "\"Car\""
            allowedKeyManagement.set(4) // WPA2_PSK
            allowedKeyManagement.set(8) // SAE
        })
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("Car") // reported quoted, as Android does
            shadowOf(it).setBSSID("02:00:00:00:00:00")
            shadowOf(it).setFrequency(5180)
            // The connection uses the id from addNetwork, so it and the saved configuration name
            // the same network.
            shadowOf(it).setNetworkId(id)
            shadowOf(it).setSupplicantState(SupplicantState.COMPLETED)
        })
        // The !! fails the test at once if no network is reported.
        val network = MediaCodecCompat.current(app)!!
        assertEquals("Car", network.identity)
        // The placeholder BSSID is not a real one.
        assertNull(network.pairings)
        assertEquals(5180, network.srp)
        // PSK plus SAE is a transition network, not WPA3 only.
        assertEquals(Iap2WirelessSecurity.WPA3_TRANSITION, network.sessionKey)
        // A saved PSK network carries the WPA_PSK bit; with SAE it is a transition network too.
        wifi.updateNetwork(wifi.configuredNetworks.single { it.networkId == id }.apply {
            // Clearing first removes the WPA2_PSK and SAE bits, so only the two set below remain.
            allowedKeyManagement.clear()
            allowedKeyManagement.set(1) // WPA_PSK
            allowedKeyManagement.set(8) // SAE
        })
        assertEquals(Iap2WirelessSecurity.WPA3_TRANSITION, MediaCodecCompat.current(app)!!.sessionKey)

        // With Wi-Fi disabled, current reports no network.
        wifi.isWifiEnabled = false
        assertNull(MediaCodecCompat.current(app))
    }
}
