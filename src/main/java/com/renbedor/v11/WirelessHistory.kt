package com.renbedor.v11

import android.content.Context
import com.evvelin.xcertplay.orchestration.CarPlayController
import java.util.Locale

/**
 * The wireless success memory: for each phone's Bluetooth address, the Wi-Fi link mode of its last
 * session that reached the picture. HotspotRetry reads it to offer the local-only hotspot again.
 */
object WirelessHistory {

    const val PREFS = "carup_wireless_success"

    /** Records the controller's current link mode as [address]'s last success. */
    @JvmStatic
    fun remember(controller: CarPlayController, address: String) {
        val mode = controller.linkModeInUse ?: return
        // Upper-cased with Locale.US, the key HotspotRetry looks up.
        controller.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(address.uppercase(Locale.US), mode.name)
            .apply()
    }
}
