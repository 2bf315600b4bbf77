package com.evvelin.xcertplay.transport

import java.net.InetAddress

/**
 * Where a wired phone finds this accessory's AirPlay receiver, as 0x4301 carries it: the port, the
 * receiver's public key, its IPv6 addresses on the USB network and its device identifier.
 */
data class Iap2WiredCarPlayEndpoint(
    val airPlayPort: Int,
    val publicKey: String,
    val ipv6Addresses: List<InetAddress>,
    val deviceIdentifier: String,
)
