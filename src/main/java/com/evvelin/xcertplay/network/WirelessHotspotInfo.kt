package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.transport.Iap2WirelessSecurity
import java.net.InetAddress

/**
 * The network a [WirelessHotspotManager] brought up, as handed to the iPhone: credentials and
 * security, channel and frequency (MHz), BSSID when known, the head unit's interface and address
 * on it, a band label ("2.4 GHz", "5 GHz", "6 GHz" or "Auto") and the backend.
 */
data class WirelessHotspotInfo(
    val ssid: String,
    val passphrase: String,
    val security: Iap2WirelessSecurity,
    val channel: Int,
    val frequencyMHz: Int?,
    val bssid: String?,
    val interfaceName: String,
    val hostAddress: InetAddress?,
    val band: String,
    val backend: WirelessHotspotBackend,
)
