package com.evvelin.xcertplay.network

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

/**
 * Reads the system hotspot (soft AP) through WifiManager's hidden calls. Callers first spelled it
 * androidx.core.os.ConfigurationCompat, a library class with another API. Every read is null when
 * the call is missing, refused or throws.
 */
object SystemHotspotProbe {

    /** The saved SSID and passphrase of the system hotspot; an open hotspot has an empty passphrase. */
    data class Credentials(val ssid: String, val passphrase: String)

    /** The hidden getWifiApState: 10 disabling, 11 disabled, 12 enabling, 13 enabled, 14 failed. */
    @JvmStatic
    fun apState(context: Context): Int? = runCatching {
        WifiManager::class.java.getMethod("getWifiApState").invoke(wifiManager(context)) as Int
    }.getOrNull()

    /** The hidden isWifiApEnabled. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean? = runCatching {
        WifiManager::class.java.getMethod("isWifiApEnabled").invoke(wifiManager(context)) as Boolean
    }.getOrNull()

    /**
     * True while the hotspot is on or starting (states 13 and 12). When the state cannot be read,
     * isEnabled decides; null when neither answers.
     */
    @JvmStatic
    fun isOnOrStarting(context: Context): Boolean? =
        apState(context)?.let { it == 13 || it == 12 } ?: isEnabled(context)

    /**
     * The saved hotspot configuration from the hidden getWifiApConfiguration. Null when the system
     * refuses it (newer levels hide the password from apps) or it holds no SSID.
     */
    @JvmStatic
    fun read(context: Context): Credentials? = runCatching {
        val configuration = WifiManager::class.java.getMethod("getWifiApConfiguration")
            .invoke(wifiManager(context)) as? WifiConfiguration
        val ssid = configuration?.SSID
        if (ssid == null) null else Credentials(ssid, configuration.preSharedKey ?: "")
    }.getOrNull()

    private fun wifiManager(context: Context): WifiManager? =
        (context.applicationContext ?: context).getSystemService(Context.WIFI_SERVICE) as? WifiManager
}
