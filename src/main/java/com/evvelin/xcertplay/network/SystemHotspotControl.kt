/*
 * Reads and classifies the device's Wi-Fi hotspot state through public and hidden WifiManager
 * calls. route picks a control path from the SDK level. awaitState polls the AP state until it
 * matches the requested on or off state. change maps LegacySoftApManager results onto the shared
 * Outcome values. read builds a State snapshot: on/off from SystemHotspotProbe, a client count
 * from /proc/net/arp only while on, name and password from the stored configuration below API 26
 * or else from RenbeDorHotspotName, and the band flag through reflection.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.SystemClock
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.systemService
import java.io.File

object SystemHotspotControl {

    enum class Route { SOFT_AP, TETHERING, NONE }

    enum class Op { ON, OFF, SAVE }

    /**
     * code is null only for DONE; every other outcome carries a short string tag.
     */
    enum class Outcome(val code: String?) {
        DONE(null),
        DENIED("HS-01-DENIED"),
        ROOT_FAILED("HS-04-ROOT"),
        TIMED_OUT("HS-05-TIMEOUT"),
        NEEDS_WRITE_SETTINGS("HS-06-WRITE")
    }

    /**
     * A null field means the value could not be determined; supports5GHz is always decided.
     */
    data class State(
        val on: Boolean?,
        val clients: Int?,
        val name: String?,
        val password: String?,
        val band5: Boolean?,
        val supports5GHz: Boolean
    )

    /**
     * The digit suffix is optional, so both wlan0 and a bare softap match.
     */
    val HOTSPOT_INTERFACE = Regex("^(wlan|ap|softap|swlan)\\d*$")

    /**
     * API 25 and below gives SOFT_AP, 26 through 28 gives TETHERING, and 29 and above gives NONE.
     */
    fun route(): Route = when {
        RealApi.SDK_INT <= 25 -> Route.SOFT_AP
        RealApi.SDK_INT <= 28 -> Route.TETHERING
        else -> Route.NONE
    }

    // Polls the hidden AP state (11 disabled, 13 enabled, 14 failed) until it matches the request.
    fun awaitState(context: Context, enable: Boolean): Outcome {
        // A 15 s deadline polled every 200 ms allows about 75 reads.
        val deadline = SystemClock.elapsedRealtime() + 15_000L
        while (SystemClock.elapsedRealtime() < deadline) {
            // If the manager or the reflective call is unavailable, the state cannot be observed,
            // so the wait ends with DONE instead of timing out.
            val state = context.applicationContext.systemService(WifiManager::class.java)
                ?.let { runCatching { WifiManager::class.java.getMethod("getWifiApState").invoke(it) as Int }.getOrNull() }
                ?: return Outcome.DONE
            when {
                enable && state == 13 -> return Outcome.DONE
                // When turning off, the failed state 14 also counts as done.
                !enable && (state == 11 || state == 14) -> return Outcome.DONE
                // State 12 and any other values keep the loop polling.
                enable && state == 14 -> return Outcome.DENIED
            }
            SystemClock.sleep(200)
        }
        return Outcome.TIMED_OUT
    }

    fun change(change: LegacySoftApManager.Companion.Change): Outcome = when (change) {
        LegacySoftApManager.Companion.Change.DONE -> Outcome.DONE
        LegacySoftApManager.Companion.Change.NEEDS_PERMISSION -> Outcome.NEEDS_WRITE_SETTINGS
        LegacySoftApManager.Companion.Change.TIMED_OUT -> Outcome.TIMED_OUT
        LegacySoftApManager.Companion.Change.UNSUPPORTED,
        LegacySoftApManager.Companion.Change.REFUSED -> Outcome.DENIED
    }

    // Counts ARP entries (after the header line) whose device column is a hotspot interface.
    fun countClients(arpTable: String): Int =
        arpTable.lineSequence().drop(1)
            .map { it.trim().split(Regex("\\s+")) }
            .filter { it.size >= 6 }
            .count { HOTSPOT_INTERFACE.matches(it[5]) }

    fun read(context: Context): State {
        val appContext = context.applicationContext ?: context
        val apState = SystemHotspotProbe.apState(appContext)
        // State 12 also counts as on, so a hotspot that is still starting is reported as on; a
        // null state falls back to isEnabled.
        val on = apState?.let { it == 13 || it == 12 } ?: SystemHotspotProbe.isEnabled(appContext)
        val stored = if (RealApi.SDK_INT < 26) SystemHotspotProbe.read(appContext) else null
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val supports5GHz = if (RealApi.SDK_INT >= 21) {
            runCatching { wifi?.is5GHzBandSupported() == true }.getOrDefault(false)
        } else {
            false
        }
        // Clients are counted only when on is exactly true; any read or parse failure yields null.
        val clients = if (on == true) {
            runCatching { countClients(File("/proc/net/arp").readText()) }.getOrNull()
        } else {
            null
        }
        val name = stored?.ssid ?: RenbeDorHotspotName.chosenName(appContext)
        // An empty stored passphrase falls through to the chosen password.
        val password = stored?.passphrase?.takeIf { it.isNotEmpty() }
            ?: RenbeDorHotspotName.chosenPassword(appContext)
        // The AP configuration and its band field are hidden, so they are reached by reflection.
        val band5 = if (RealApi.SDK_INT < 26) {
            ((appContext.applicationContext ?: appContext).getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.let {
                    runCatching {
                        WifiManager::class.java.getMethod("getWifiApConfiguration").invoke(it) as? WifiConfiguration
                    }.getOrNull()
                }
                ?.let { runCatching { WifiConfiguration::class.java.getField("apBand").getInt(it) == 1 }.getOrNull() }
        } else {
            // From API 26 on, the band is not read and stays null.
            null
        }
        return State(
            on = on,
            clients = clients,
            name = name,
            password = password,
            band5 = band5,
            supports5GHz = supports5GHz && route() == Route.SOFT_AP && runCatching { WifiConfiguration::class.java.getField("apBand") }.isSuccess
        )
    }
}
