package com.evvelin.xcertplay.iap2.message

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2Parameter
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException
import java.net.InetAddress

/**
 * The two CarPlay control messages: 0x4301 start session (accessory to phone) and 0x4300
 * availability (phone to accessory).
 *
 * 0x4301 parameters: 0 AirPlay port (u16), 1 device identifier, 2 device public key, 3 source
 * version, 4 one IP address per entry (wired), 5 the Wi-Fi group (0 SSID, 1 passphrase, 2 channel,
 * 3 security type, 4 one IP address per entry). 0x4300 parameters 0, 1 and 2 are groups for the
 * wired, wireless and theme-assets states, each with 0 available (u8 0/1) and 1 identifier.
 */
object Iap2CarPlayMessages {

    @JvmStatic
    fun startSession(
        port: Int,
        devicePublicKey: String,
        sourceVersion: String,
        wifi: Iap2WirelessSessionParameters?,
        addresses: List<InetAddress>? = null,
        deviceIdentifier: String,
    ): Iap2Frame {
        require(port in 1..65535) { "AirPlay port must be in 1..65535, got $port" }
        return Iap2BodyBuilder(Iap2Endpoints.CARPLAY_START_SESSION).run {
            u16(0, port)
            // A blank identifier is left out rather than sent empty.
            if (deviceIdentifier.isNotBlank()) string(1, deviceIdentifier)
            string(2, devicePublicKey)
            string(3, sourceVersion)
            addresses?.forEach { string(4, addressText(it)) }
            if (wifi != null) {
                group(5) {
                    string(0, wifi.ssid)
                    string(1, wifi.passphrase)
                    u8(2, wifi.channel)
                    u8(3, wifi.securityType)
                    for (address in wifi.ipAddresses) string(4, addressText(address as InetAddress))
                }
            }
            build()
        }
    }

    /** Decodes 0x4300; a state whose group is absent is null. */
    @JvmStatic
    @Throws(Iap2ProtocolException::class)
    fun availability(payload: ByteArray): Iap2CarPlayAvailability {
        val parameters = Iap2ParameterList.parse(payload)
        return Iap2CarPlayAvailability(
            state(parameters.first(0)),
            state(parameters.first(1)),
            state(parameters.first(2)),
        )
    }

    private fun state(group: Iap2Parameter?): Iap2AvailabilityState? {
        group ?: return null
        val inner = Iap2ParameterList.parse(group.bytes)
        val available = inner.first(0)?.bytes?.let { bytes ->
            if (bytes.size != 1) throw Iap2ProtocolException("CarPlay availability flag must be 1 byte, got ${bytes.size}", null)
            bytes[0].toInt() != 0
        }
        val identifier = inner.first(1)?.bytes?.let { bytes ->
            val end = if (bytes.isNotEmpty() && bytes[bytes.size - 1].toInt() == 0) bytes.size - 1 else bytes.size
            String(bytes, 0, end, Charsets.UTF_8)
        }
        return Iap2AvailabilityState(available, identifier)
    }

    // An IPv6 address is sent without its scope suffix ("fe80::1%ncm0" goes as "fe80::1").
    private fun addressText(address: InetAddress): String =
        address.hostAddress?.substringBefore('%') ?: throw IllegalArgumentException("address without text: $address")
}
