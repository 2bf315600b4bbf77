/*
 * Maps an integer id, fixed at construction, to one of many small single-argument functions, and
 * invoke picks the branch with a when on classId. Each branch casts its argument to the type it
 * expects, so the wrong argument type throws ClassCastException. The branches cover hex formatting
 * of bytes and ints, iAP2 body setup, log redaction, Throwable inspection, sleeping, root shell
 * commands, and picking and ranking network interfaces. Instances hold no state besides classId.
 * Any id not listed falls to the last branch, which prints a byte as uppercase hex.
 */
package com.evvelin.xcertplay.media

import android.media.MediaRecorder
import android.os.SystemClock
import com.evvelin.xcertplay.compat.getIndexCompat
import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.network.CarPlayBonjourEvent
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.network.ExternalWifiManager
import com.evvelin.xcertplay.network.Ipv6RouteKeeperStatus
import com.evvelin.xcertplay.network.ManualHotspotManager
import com.evvelin.xcertplay.network.RootShell
import java.io.Closeable
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections
import java.util.Locale

/** Shared lambda bodies; [classId] selects which one [invoke] runs. */
@Suppress("NAME_SHADOWING")
public class VideoDecoderExternalSyntheticLambda2(val classId: Int) : (Any?) -> Any? {

    // The closeable is not kept; only the id matters.
    constructor(closeable: Closeable, classId: Int) : this(classId)

    /**
     * The result type depends on the branch: String, Boolean, Unit, a Pair, a shell result or
     * null, so callers must know which id they built.
     */
    override fun invoke(p0: Any?): Any? = when (classId) {
        // Masking with 255 makes the value unsigned, so byte -1 prints as "ff" rather than a
        // negative number.
        0 -> "%02x".format((p0 as Byte).toInt().and(255))
        1 -> (p0 as Iap2BodyBuilder).run { for (it in listOf(1, 4, 6, 12, 26)) void(it) }
        2 -> (p0 as Iap2BodyBuilder).run { for (it in listOf(0, 1, 7)) void(it) }
        // Pads the hex to four digits. For example, 26 gives "0x001a".
        3 -> "0x${(p0 as Int).toString(16).padStart(4, '0')}"
        4 -> "string(len=${(p0 as String).length})"
        5 -> "%02x".format((p0 as Byte).toInt().and(255))
        // Tests only the Long half of the pair against 30,000. A value of exactly 30,000 still
        // counts as true.
        6 -> (p0 as Pair<*, Long>).second <= 30_000L
        // Builds a label such as "MIC@48000". Sources not named here print their number followed
        // by "source".
        7 -> run {
            val attempt = p0 as MicrophoneCapturePlan.Attempt
            "${when (attempt.source) {
                MediaRecorder.AudioSource.MIC -> "MIC"
                MediaRecorder.AudioSource.CAMCORDER -> "CAMCORDER"
                MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
                MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
                else -> "${attempt.source}source"
            }
            }@${attempt.rate}"
        }
        8 -> (p0 as DatagramSocket).run {
            reuseAddress = true
        }
        9 -> {
            p0 as CarPlayBonjourEvent
            Unit
        }
        // Only the five listed keys show their values. Every other key shows just the value's
        // length, so "pk=abcd" becomes "pk(4)".
        10 -> (p0 as Map.Entry<String, String>).run {
            if (key in setOf("features", "flags", "model", "srcvers", "protovers")) "${key}=${value}" else "$key(${value.length})"
        }
        11 -> (p0 as Throwable).cause
        12 -> (p0 as Throwable).run {
            "${javaClass.simpleName}: $message"
        }
        13 -> (p0 as CarPlayVpnService.TunnelCandidate).name
        14 -> SystemClock.sleep(p0 as Long)
        15 -> SystemClock.sleep(p0 as Long)
        16 -> {
            p0 as String
            Unit
        }
        // Runs one command through RootShell with a 15-second limit and returns only its output.
        17 -> RootShell.run(listOf(p0 as String), 15_000L).output
        // isUp and isLoopback can throw SocketException. In that case the interface is simply
        // treated as not usable.
        18 -> try {
            (p0 as NetworkInterface).run {
                isUp && !isLoopback && ExternalWifiManager.EXCLUDED.none { name.startsWith(it) }
            }
        } catch (e: SocketException) {
            false
        }
        19 -> (p0 as NetworkInterface).run {
            // An index above zero is attached as the scope of the link-local address. Without a
            // scope, a link-local address cannot pick an interface.
            val index = getIndexCompat()
            val linkLocal = Collections.list(inetAddresses).firstOrNull {
                it is Inet6Address && it.isLinkLocalAddress
            } as Inet6Address? ?: return@run null
            val usable = if (index > 0) Inet6Address.getByAddress(null, linkLocal.address, index) else linkLocal
            // Pairs the client interface with a priority: wlan 100, eth 40, anything else 10.
            ExternalWifiManager.ClientInterface(name, usable) to when {
                name.startsWith("wlan") -> 100
                name.startsWith("eth") -> 40
                else -> 10
            }
        }
        // Formats with Locale.ROOT so the output is always Latin uppercase. For example, 10 gives
        // "0A".
        20 -> "%02X".format(Locale.ROOT, (p0 as Int))
        21 -> RootShell.run(p0 as List<String>, 20_000L)
        // Unlike the other byte branches this one does not mask, yet Formatter still prints
        // negative bytes as unsigned, so -1 gives "ff".
        22 -> "%02x".format(p0 as Byte)
        23 -> "%02x".format((p0 as Byte).toInt().and(255))
        24 -> (p0 as Ipv6RouteKeeperStatus.Snapshot).run {
            Ipv6RouteKeeperStatus.now()
            Ipv6RouteKeeperStatus.Snapshot(
                Ipv6RouteKeeperStatus.Phase.STOPPED,
                interfaceName,
                lastGoodVia,
                lastRepairElapsed,
                lastFailure,
            )
        }
        25 -> {
            p0 as String
            Unit
        }
        26 -> "%02x".format((p0 as Byte).toInt().and(255))
        27 -> "%02x".format((p0 as Byte).toInt().and(255))
        28 -> (p0 as NetworkInterface).run {
            val wireless = ManualHotspotManager.wirelessHostAddresses(
                getIndexCompat(),
                Collections.list(inetAddresses),
            )
            // Prefers the IPv6 link-local address over IPv4. With neither, the interface is
            // skipped by returning null.
            val address = wireless.ipv6LinkLocal ?: wireless.ipv4 ?: return@run null
            ManualHotspotManager.LocalHotspotInterface(
                name,
                address,
                runCatching {
                    hardwareAddress?.joinToString(":") { "%02X".format(it.toInt().and(255)) }
                }.getOrNull()?.takeUnless { it == "02:00:00:00:00:00" || it == "00:00:00:00:00:00" }
                    ?: ManualHotspotManager.sysfsMac(name),
                when {
                    name.startsWith("ap") || name.contains("softap", ignoreCase = true) -> 100
                    name.startsWith("p2p") -> 80
                    name.startsWith("wlan") -> 70
                    else -> 0
                }.let {
                    when (address) {
                        is Inet4Address -> {
                            val bytes = address.address
                            when {
                                // 192.168.x.x also counts as site-local, so this check must come
                                // first or it would get only +20.
                                bytes[0] == 192.toByte() && bytes[1] == 168.toByte() -> it + 30
                                address.isSiteLocalAddress -> it + 20
                                else -> it
                            }
                        }
                        is Inet6Address -> if (address.isLinkLocalAddress) it + 15 else it
                        else -> it
                    }
                },
            )
        }
        else -> "%02X".format((p0 as Byte).toInt().and(255))
    }
}
