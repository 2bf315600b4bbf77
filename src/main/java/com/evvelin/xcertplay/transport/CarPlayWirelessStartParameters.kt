package com.evvelin.xcertplay.transport

import java.net.InetAddress

/**
 * What a wireless phone needs to join this accessory's Wi-Fi (sent in 0x5703) and to reach its
 * AirPlay receiver there (sent in 0x4301).
 */
class CarPlayWirelessStartParameters(
    val ssid: String,
    val passphrase: String,
    val security: Iap2WirelessSecurity,
    val channel: Int,
    val port: Int,
    val addresses: List<InetAddress>,
    val deviceIdentifier: String,
    val devicePublicKey: String,
    val sourceVersion: String,
) {
    // The passphrase is left out of the text so that logs never hold it.
    override fun toString(): String =
        "CarPlayWirelessStartParameters(ssid=$ssid, security=$security, channel=$channel, port=$port, addresses=$addresses)"
}
