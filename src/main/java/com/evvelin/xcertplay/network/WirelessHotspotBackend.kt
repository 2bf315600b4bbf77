package com.evvelin.xcertplay.network

/** Which backend brought the wireless network up (the same ways as WirelessHotspotMode). */
enum class WirelessHotspotBackend {
    WIFI_P2P,
    LOCAL_ONLY_HOTSPOT,
    MANUAL,
    EXTERNAL_WIFI,
}
