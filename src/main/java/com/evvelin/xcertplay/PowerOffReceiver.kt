package com.evvelin.xcertplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evvelin.xcertplay.usbbt.UsbBtSession

/** Releases the USB Bluetooth session when a power-off broadcast arrives. */
class PowerOffReceiver(private val session: UsbBtSession) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The action is kept in the reason, with "?" when the intent has none.
        session.releaseForExit("power off (${intent.action ?: "?"})")
    }
}
