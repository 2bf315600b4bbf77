package com.evvelin.xcertplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.evvelin.xcertplay.transport.Ch341UsbHost

/** Passes each USB permission result that [host] can parse to [onResult]. */
class UsbPermissionReceiver(
    private val host: Ch341UsbHost,
    private val onResult: (Ch341UsbHost.PermissionResult) -> Unit
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents that parsePermissionResult returns null for are dropped.
        host.parsePermissionResult(intent)?.let(onResult)
    }
}
