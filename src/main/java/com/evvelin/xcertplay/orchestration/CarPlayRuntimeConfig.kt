/*
 * Turns the stored connection settings into one immutable value: load reads each preference key,
 * with a default where the key is absent, and enumOf maps stored names onto the enum types;
 * bandLabel gives the text form of a band.
 */
package com.evvelin.xcertplay.orchestration

import android.content.Context
import com.evvelin.xcertplay.AirPlayPersistence

/**
 * The settings one connection runs with, read once when the controller is made: a later change in
 * the settings applies from the next connection.
 */
data class CarPlayRuntimeConfig(
    @JvmField val wireless: Boolean,
    @JvmField val mfiTarget: MfiTarget,
    @JvmField val wirelessIpStrategy: WirelessIpStrategy,
    @JvmField val wirelessHotspotMode: WirelessHotspotMode,
    @JvmField val wirelessHotspotAutoSelect: Boolean,
    @JvmField val manualHotspotSsid: String,
    @JvmField val manualHotspotPassphrase: String,
    @JvmField val manualHotspotBand: ManualHotspotBand,
    @JvmField val manualHotspotChannel: Int,
    @JvmField val manualHotspotSecurity: ManualHotspotSecurity,
) {
    companion object {
        /** The stored settings (prefs `xcertplay_airplay`); an unknown stored name gives the default. */
        @JvmStatic
        fun load(context: Context): CarPlayRuntimeConfig {
            val prefs = AirPlayPersistence.prefs(context)
            // Absent keys give wireless and hotspot auto-select on, an empty SSID and passphrase,
            // channel 0, and the listed enum defaults.
            return CarPlayRuntimeConfig(
                wireless = prefs.getBoolean("wireless_enabled", true),
                mfiTarget = enumOf(prefs.getString("mfi_target", null), MfiTarget.USB_CH341),
                wirelessIpStrategy = enumOf(prefs.getString("wireless_ip_strategy", null), WirelessIpStrategy.IPV4_PREFERRED_DUAL),
                wirelessHotspotMode = enumOf(prefs.getString("wireless_hotspot_mode", null), WirelessHotspotMode.WIFI_P2P),
                wirelessHotspotAutoSelect = prefs.getBoolean("wireless_hotspot_auto_select", true),
                manualHotspotSsid = prefs.getString("manual_hotspot_ssid", null) ?: "",
                manualHotspotPassphrase = prefs.getString("manual_hotspot_passphrase", null) ?: "",
                manualHotspotBand = enumOf(prefs.getString("manual_hotspot_band", null), ManualHotspotBand.AUTO),
                manualHotspotChannel = prefs.getInt("manual_hotspot_channel", 0),
                manualHotspotSecurity = enumOf(prefs.getString("manual_hotspot_security", null), ManualHotspotSecurity.WPA2),
            )
        }

        /**
         * The match is exact and case-sensitive against constant names, so a null name and
         * "wifi_p2p" both give the default rather than WIFI_P2P.
         */
        private inline fun <reified E : Enum<E>> enumOf(name: String?, default: E): E =
            enumValues<E>().firstOrNull { it.name == name } ?: default
    }
}

/** How a manual hotspot band reads in the connection log. */
fun bandLabel(band: ManualHotspotBand): String = when (band) {
    // The when covers every band with no else branch, so a new ManualHotspotBand constant fails to
    // compile until it gets a label here.
    ManualHotspotBand.AUTO -> "auto"
    ManualHotspotBand.GHZ_2_4 -> "2.4GHz"
    ManualHotspotBand.GHZ_5 -> "5GHz"
}
