package com.evvelin.xcertplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.evvelin.xcertplay.network.WirelessRadioKeepAlive

/**
 * The radio keep-alive's receiver ([WirelessRadioKeepAlive.takeLocks] registers it): the screen
 * going off starts the 10-minute wait (or drops the locks when no connection is open), a shutdown
 * or ignition-off broadcast releases every hold, and the screen coming back on stops the wait and
 * takes the locks again for the connections still open.
 */
class RadioKeepAliveReceiver(private val keepAlive: WirelessRadioKeepAlive) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        when (action) {
            Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT -> synchronized(WirelessRadioKeepAlive.lock) {
                (WirelessRadioKeepAlive.lazyHandler.value as Handler)
                    .removeCallbacks(WirelessRadioKeepAlive.screenOffTooLong)
                if (WirelessRadioKeepAlive.holds.isNotEmpty()) {
                    keepAlive.takeLocks(WirelessRadioKeepAlive.appContext ?: context.applicationContext)
                }
            }
            Intent.ACTION_SCREEN_OFF -> WirelessRadioKeepAlive.screenOff(action)
            in WirelessRadioKeepAlive.RELEASE_ACTIONS -> WirelessRadioKeepAlive.releaseAll(action)
        }
    }
}
