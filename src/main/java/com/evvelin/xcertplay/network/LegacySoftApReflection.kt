package com.evvelin.xcertplay.network

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

/**
 * The system hotspot's hidden WifiManager calls, reached by reflection (Android 7 and lower).
 * (First merged into org.bouncycastle.math.ec.WNafUtil3 as its role 7.)
 */
class LegacySoftApReflection(val context: Context, val wifi: WifiManager) {

    @SuppressLint("PrivateApi")
    fun configuration(): WifiConfiguration? {
        // Any failure of the reflective call, including a missing method, gives null. setEnabled
        // gives false in the same cases.
        return runCatching {
            WifiManager::class.java.getMethod(AP_CONFIG_METHOD).invoke(wifi) as? WifiConfiguration
        }.getOrNull()
    }

    fun setEnabled(configuration: WifiConfiguration?, enabled: Boolean): Boolean = runCatching {
        WifiManager::class.java.getMethod(AP_SET_METHOD, WifiConfiguration::class.java, Boolean::class.javaPrimitiveType)
            .invoke(wifi, configuration, enabled) as? Boolean
    }.getOrNull() == true

    fun state(): Int? = runCatching {
        WifiManager::class.java.getMethod(AP_STATE_METHOD).invoke(wifi) as? Int
    }.getOrNull()

    companion object {
        private const val AP_CONFIG_METHOD = "getWifiApConfiguration"
        private const val AP_SET_METHOD = "setWifiApEnabled"
        private const val AP_STATE_METHOD = "getWifiApState"
    }
}
