package com.evvelin.xcertplay.network

import java.io.Closeable
import java.io.IOException

/** A way of bringing up the Wi-Fi network the iPhone joins for a wireless session. */
interface WirelessHotspotManager : Closeable {
    /** Brings the network up within [timeoutMillis] and describes it; blocks, so off the main thread. */
    @Throws(IOException::class)
    fun start(timeoutMillis: Long): WirelessHotspotInfo

    /** Stations joined to the network, or null when this backend cannot tell. */
    fun associatedClients(): Int?

    /** Called once the iPhone's CarPlay session over this network is confirmed. */
    fun onCarPlayConfirmed()
}
