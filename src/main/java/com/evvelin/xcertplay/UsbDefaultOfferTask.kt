package com.evvelin.xcertplay

import android.util.Log
import com.evvelin.xcertplay.network.SystemHotspotControl

/** The end of a hotspot change from the settings, on the main thread: the page shows its result. */
class UsbDefaultOfferTask(
    private val outcome: SystemHotspotControl.Outcome,
    private val kind: HotspotSettingsPage.Kind,
    private val root: Boolean,
    private val ssid: String,
) : Runnable {
    override fun run() {
        Log.i("xcertplay-boot", "settings hotspot ${kind.name} finished: ${outcome.name} (root=$root, name ${ssid.length} chars)")
        QrBitmap.finished(outcome, kind, root)
    }
}
