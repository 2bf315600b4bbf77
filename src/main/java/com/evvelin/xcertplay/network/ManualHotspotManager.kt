package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock

import androidx.core.util.ObjectsCompat

import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.getIndexCompat
import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import com.evvelin.xcertplay.transport.Iap2WirelessSecurity

import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

/**
 * The head unit's own hotspot, switched on by the system (or by the person in the car settings)
 * under the name and password entered in the app.
 *
 * Nothing is switched on here: start waits for the hotspot's local interface to have an address
 * and hands the given credentials on to the iPhone.
 */
public class ManualHotspotManager(
    appContext: Context,
    private val ssid: String,
    private val passphrase: String,
    private val band: ManualHotspotBand,
    private val channel: Int,
    private val security: ManualHotspotSecurity,
    private val onDiagnostic: (String) -> Unit,
) : WirelessHotspotManager {

    private val appContext: Context = appContext.applicationContext ?: appContext

    /**
     * Volatile so that a close from another thread (LegacySoftApManager sets it on its delegate)
     * ends the polling loop in start within about one 200 ms sleep.
     */
    @Volatile
    var closed: Boolean = false

    init {
        // The messages are matched by HotspotRadioMetadata.credentialAdvice for the person's advice.
        require(ssid.isNotBlank()) { "ssid must not be blank" }
        require(!ssid.contains('\u0000')) { "ssid must not contain U+0000" }
        require(!passphrase.contains('\u0000')) { "passphrase must not contain U+0000" }
        if (security == ManualHotspotSecurity.OPEN) {
            require(passphrase.isEmpty()) { "passphrase must be empty for open manual hotspots" }
        } else {
            require(passphrase.isNotEmpty()) { "passphrase is required for secured manual hotspots" }
        }
        // Counted in characters, as the settings dialog counts them: 7 or 64 characters fail.
        require(passphrase.isEmpty() || passphrase.length in 8..63) {
            "passphrase must be empty or between 8 and 63 characters"
        }
    }

    /**
     * A local interface that can carry the hotspot: its best address (IPv6 link-local before
     * IPv4), its MAC (the hotspot's BSSID) when readable, and its rank; the highest score wins.
     */
    data class LocalHotspotInterface(
        val name: String,
        val address: InetAddress,
        val mac: String?,
        val score: Int,
    )

    override fun start(timeoutMillis: Long): WirelessHotspotInfo {
        // start polls with SystemClock.sleep for up to timeoutMillis, so it must run on a worker
        // thread.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "ManualHotspotManager.start must not run on the main thread"
        }
        require(timeoutMillis > 0L) { "timeoutMillis must be positive" }
        val started = SystemClock.elapsedRealtime()
        val deadline = started + timeoutMillis
        onDiagnostic(
            "Manual hotspot ssidLen=${ssid.length} security=$security band=$band channel=$channel; " +
                "waiting for the hotspot interface",
        )
        var reportedWaiting = false
        // closed is checked before each scan, so a close during the wait ends with
        // IllegalStateException rather than the timeout IOException.
        while (!closed) {
            val found = localHotspotInterface()
            if (found != null) {
                return info(found, SystemClock.elapsedRealtime() - started)
            }
            if (!reportedWaiting) {
                reportedWaiting = true
                onDiagnostic("Manual hotspot: no hotspot interface with an address yet; is the car's hotspot on?")
            }
            // Checked after each scan, so at least one scan always runs.
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw IOException(
                    "Timed out after ${timeoutMillis}ms waiting for the head unit's hotspot interface; " +
                        "switch the car's hotspot on with this name and password",
                )
            }
            SystemClock.sleep(200L)
        }
        throw IllegalStateException("ManualHotspotManager is closed")
    }

    /** This backend never reports a client count. */
    override fun associatedClients(): Int? = null

    override fun onCarPlayConfirmed() {}

    override fun close() {
        closed = true
    }

    private fun info(found: LocalHotspotInterface, afterMs: Long): WirelessHotspotInfo {
        val bandCode = when (band) {
            ManualHotspotBand.AUTO -> null
            ManualHotspotBand.GHZ_2_4 -> 1
            ManualHotspotBand.GHZ_5 -> 2
        }
        // The configured channel decides the frequency. With channel 0 (automatic) or band AUTO,
        // the driver is asked for the radio, then the connection and scan results.
        var frequency = ObjectsCompat.wifiChannelToFrequencyMhz(channel, bandCode)
        if (frequency == null) {
            val radio = TunTeardown.read(found.name, ObjectsCompat.wifiBandLabel(bandCode), bandCode == null)
            radio.error?.let { onDiagnostic("Manual hotspot radio iface=${found.name} $it") }
            frequency = radio.frequencyMHz
        }
        if (frequency == null) {
            val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wifiManager != null) {
                val metadata = HotspotRadioMetadata.read(wifiManager, RealApi.SDK_INT, ssid, found.mac)
                metadata.diagnostic?.let(onDiagnostic)
                frequency = metadata.scanFrequency ?: metadata.connectionFrequency
            }
        }
        // 0 stands for an unknown channel.
        val knownChannel = if (channel != 0) channel else frequency?.let { ObjectsCompat.wifiFrequencyMhzToChannel(it) } ?: 0
        val label = ObjectsCompat.wifiBandLabel(bandCode) ?: when (frequency) {
            null -> "Auto"
            in 2412 until 2485 -> "2.4 GHz"
            in 5160 until 5896 -> "5 GHz"
            in 5955 until 7116 -> "6 GHz"
            else -> "Auto"
        }
        onDiagnostic(
            "Manual hotspot iface=${found.name} family=${if (found.address is Inet6Address) "IPv6" else "IPv4"}" +
                " score=${found.score} bssidKnown=${found.mac != null} frequency=$frequency" +
                " channel=$knownChannel band=$label afterMs=$afterMs",
        )
        return WirelessHotspotInfo(
            ssid,
            passphrase,
            security.iap2Security(),
            knownChannel,
            frequency,
            found.mac,
            found.name,
            found.address,
            label,
            WirelessHotspotBackend.MANUAL,
        )
    }

    companion object {

        /**
         * The up, non-loopback Wi-Fi interface with the highest score, or null if there is none.
         * The ranking is the one of `VideoDecoderExternalSyntheticLambda2` id 28, which stays out
         * of the build with `CarPlayVpnService`; once it is in, [rank] becomes that call.
         */
        internal fun localHotspotInterface(): LocalHotspotInterface? {
            // A SocketException or null enumeration counts as "no interface yet", so start keeps
            // polling until the deadline.
            val interfaces = try {
                NetworkInterface.getNetworkInterfaces()
            } catch (e: SocketException) {
                null
            } ?: return null
            // maxByOrNull keeps the earlier interface on a tie, so enumeration order breaks ties.
            return Collections.list(interfaces)
                .filter { runCatching { it.isUp && !it.isLoopback && nameScore(it.name) > 0 }.getOrDefault(false) }
                .mapNotNull { rank(it) }
                .maxByOrNull { it.score }
        }

        /** ap/softap 100, p2p 80, wlan 70; any other name is not a hotspot interface (0). */
        private fun nameScore(name: String): Int = when {
            name.startsWith("ap") || name.contains("softap", ignoreCase = true) -> 100
            name.startsWith("p2p") -> 80
            name.startsWith("wlan") -> 70
            else -> 0
        }

        private fun rank(networkInterface: NetworkInterface): LocalHotspotInterface? = networkInterface.run {
            val wireless = wirelessHostAddresses(getIndexCompat(), Collections.list(inetAddresses))
            // IPv6 link-local is preferred over IPv4. With neither, the interface is skipped.
            val address = wireless.ipv6LinkLocal ?: wireless.ipv4 ?: return@run null
            val mac = runCatching {
                hardwareAddress?.joinToString(":") { "%02X".format(it.toInt().and(255)) }
            }.getOrNull()?.takeUnless { it == PLACEHOLDER_MAC || it == "00:00:00:00:00:00" }
                ?: sysfsMac(name)
            // An address bonus on top of the name score: 192.168.x.x +30, other private IPv4 +20,
            // link-local IPv6 +15. A softap interface with link-local IPv6 gets 115.
            val bonus = when (address) {
                is Inet4Address -> {
                    val bytes = address.address
                    when {
                        bytes[0] == 192.toByte() && bytes[1] == 168.toByte() -> 30
                        address.isSiteLocalAddress -> 20
                        else -> 0
                    }
                }
                is Inet6Address -> if (address.isLinkLocalAddress) 15 else 0
                else -> 0
            }
            LocalHotspotInterface(name, address, mac, nameScore(name) + bonus)
        }

        /** An interface's addresses for the hotspot: its IPv6 link-local one (scoped) and its first IPv4 one. */
        data class HostAddresses(val ipv6LinkLocal: Inet6Address?, val ipv4: InetAddress?)

        @JvmStatic
        fun wirelessHostAddresses(index: Int, addresses: List<InetAddress>): HostAddresses {
            // Link-local IPv6 needs the interface index as its scope to be usable; a non-positive
            // index leaves it unscoped.
            val ipv6LinkLocal = (addresses.firstOrNull { it is Inet6Address && it.isLinkLocalAddress } as Inet6Address?)
                ?.let { if (index > 0) Inet6Address.getByAddress(null, it.address, index) else it }
            val ipv4 = addresses.firstOrNull { it is Inet4Address && !it.isLoopbackAddress && !it.isAnyLocalAddress }
            return HostAddresses(ipv6LinkLocal, ipv4)
        }

        /** Newer systems hide hardwareAddress from apps (02:00:00:00:00:00); sysfs may still tell. */
        @JvmStatic
        fun sysfsMac(name: String): String? = runCatching {
            File("/sys/class/net/$name/address").readText().trim().uppercase()
        }.getOrNull()?.takeUnless { it.isEmpty() || it == PLACEHOLDER_MAC || it == "00:00:00:00:00:00" }

        private const val PLACEHOLDER_MAC = "02:00:00:00:00:00"
    }
}

/** The security the iPhone is told to join with. */
private fun ManualHotspotSecurity.iap2Security(): Iap2WirelessSecurity = when (this) {
    ManualHotspotSecurity.OPEN -> Iap2WirelessSecurity.NONE
    ManualHotspotSecurity.WPA2 -> Iap2WirelessSecurity.WPA_WPA2
    ManualHotspotSecurity.WPA3_TRANSITION -> Iap2WirelessSecurity.WPA3_TRANSITION
    ManualHotspotSecurity.WPA3 -> Iap2WirelessSecurity.WPA3_ONLY
}
