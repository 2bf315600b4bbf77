package com.evvelin.xcertplay

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.network.RootShell
import com.evvelin.xcertplay.network.SystemHotspotControl

/**
 * Switches the system hotspot on or off, or saves its name and password ([op]), from the settings
 * page; runs off the main thread. Without [root] it goes through the hidden `WifiManager` calls
 * (Android 7 and lower need WRITE_SETTINGS; newer systems refuse); with [root] through the root
 * shell's `cmd wifi`. [band5], when known, picks the 5 GHz band.
 */
fun SunTimes.apply(
    context: Context,
    op: SystemHotspotControl.Op,
    ssid: String,
    passphrase: String,
    band5: Boolean?,
    root: Boolean,
): SystemHotspotControl.Outcome {
    val on = op != SystemHotspotControl.Op.OFF
    if (root) {
        // `cmd wifi` keeps no details: while the hotspot is off, a save only stores them (the
        // caller does), for the next start.
        if (op == SystemHotspotControl.Op.SAVE && SystemHotspotControl.read(context).on != true) return SystemHotspotControl.Outcome.DONE
        fun quote(s: String) = "'" + s.replace("'", "'\\''") + "'"
        val command = if (!on) "cmd wifi stop-softap" else
            "cmd wifi start-softap ${quote(ssid)} " + (if (passphrase.isEmpty()) "open" else "wpa2 ${quote(passphrase)}") +
                (if (band5 == true) " -b 5" else "")
        val result = RootShell.run(listOf(command), 20_000L)
        if (!result.ok) return SystemHotspotControl.Outcome.ROOT_FAILED
        return SystemHotspotControl.awaitState(context, on)
    }
    if (SystemHotspotControl.route() == SystemHotspotControl.Route.NONE) return SystemHotspotControl.Outcome.DENIED
    if (!LegacySoftApManager.canWriteSettings(context)) return SystemHotspotControl.Outcome.NEEDS_WRITE_SETTINGS
    val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        ?: return SystemHotspotControl.Outcome.DENIED
    @Suppress("DEPRECATION")
    val config = WifiConfiguration().apply {
        SSID = ssid
        if (passphrase.isEmpty()) {
            allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        } else {
            preSharedKey = passphrase
            allowedKeyManagement.set(4) // WPA2_PSK, hidden
        }
        if (band5 != null) runCatching { WifiConfiguration::class.java.getField("apBand").setInt(this, if (band5) 1 else 0) }
    }
    fun enable(config: WifiConfiguration?, enable: Boolean): Boolean = runCatching {
        WifiManager::class.java.getMethod("setWifiApEnabled", WifiConfiguration::class.java, Boolean::class.javaPrimitiveType)
            .invoke(wifi, config, enable) as? Boolean
    }.getOrNull() == true
    val applied = when (op) {
        SystemHotspotControl.Op.ON -> enable(config, true)
        SystemHotspotControl.Op.OFF -> enable(null, false)
        SystemHotspotControl.Op.SAVE -> {
            val saved = runCatching {
                WifiManager::class.java.getMethod("setWifiApConfiguration", WifiConfiguration::class.java).invoke(wifi, config) as? Boolean
            }.getOrNull() == true
            // A running hotspot takes the new details only after a restart.
            if (saved && SystemHotspotControl.read(context).on == true) {
                enable(null, false)
                SystemHotspotControl.awaitState(context, false)
                return if (enable(config, true)) SystemHotspotControl.awaitState(context, true) else SystemHotspotControl.Outcome.DENIED
            }
            return if (saved) SystemHotspotControl.Outcome.DONE else SystemHotspotControl.Outcome.DENIED
        }
    }
    return if (applied) SystemHotspotControl.awaitState(context, on) else SystemHotspotControl.Outcome.DENIED
}
