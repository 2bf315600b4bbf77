/*
 * Gathers hotspot facts and passes them to HotspotSettingsPolicy.choose to pick a settings panel.
 * It checks the SystemHotspotControl route and write-settings access. Only on the SOFT_AP route
 * does it look up WifiManager's hidden hotspot methods by reflection and read the stored
 * configuration. A failed lookup leaves the flags false instead of throwing.
 */
package com.renbedor.v11

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.evvelin.xcertplay.QrBitmap
import com.evvelin.xcertplay.network.SystemHotspotControl

object HotspotCapability {
    @JvmStatic
    fun panel(context: Context, force: Boolean): HotspotSettingsPolicy.Panel {
        val softAp = SystemHotspotControl.route() == SystemHotspotControl.Route.SOFT_AP
        // Below API 23 write access counts as granted, and the short-circuit means the Api23 check
        // runs only on 23 and above.
        val canWrite = Build.VERSION.SDK_INT < 23 || Api23.canWrite(context)
        var reflectiveCallsReady = false
        var storedConfig = false
        if (softAp) {
            try {
                val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
                // Probe the hidden hotspot API; a missing method throws and is handled below.
                WifiManager::class.java.getMethod(
                    "setWifiApEnabled",
                    WifiConfiguration::class.java,
                    Boolean::class.javaPrimitiveType,
                )
                WifiManager::class.java.getMethod(
                    "setWifiApConfiguration",
                    WifiConfiguration::class.java,
                )
                val getConfig = WifiManager::class.java.getMethod("getWifiApConfiguration")
                reflectiveCallsReady = wifi is WifiManager
                // A null from getWifiApConfiguration leaves storedConfig false, as does missing
                // write access.
                storedConfig = reflectiveCallsReady && canWrite && getConfig.invoke(wifi) is WifiConfiguration
            } catch (_: Exception) {
                // A throw from invoke still leaves reflectiveCallsReady true, because it was set
                // first.
                Log.i("CarUp-HotspotUI", "Hotspot configuration interface or access unavailable")
            }
        }
        val result = QrBitmap.result
        // A null or successful QrBitmap result passes a null code; only a failed one passes its
        // code.
        return HotspotSettingsPolicy.choose(
            softAp,
            reflectiveCallsReady,
            canWrite,
            storedConfig,
            result?.takeUnless { it.ok }?.code,
            force,
        )
    }

    private object Api23 {
        /**
         * Any RuntimeException from the check counts as no write access.
         */
        fun canWrite(context: Context): Boolean = try {
            Settings.System.canWrite(context)
        } catch (_: RuntimeException) {
            false
        }
    }
}
