package com.evvelin.xcertplay

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.util.Log
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import kotlin.concurrent.thread

/**
 * Handles the user's answer to the USB permission request for the Bluetooth adapter;
 * when allowed, enables it and continues the setup on a background thread.
 */
internal class UsbBtPermissionReceiver(private val ctx: Context) : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
        Log.i("RenbeDorUsbBt", "usb bt receiver: USB permission ${if (granted) "allowed" else "refused"} by the person (#289)")
        if (granted) {
            // Enabled before the session start, which runs on its own thread.
            UsbBtSettings.setEnabled(ctx, true)
            // A daemon thread keeps maybeStart off the receiver's thread.
            thread(start = true, isDaemon = true, name = "usb-bt-after-permission") {
                UsbBtSession.maybeStart(ctx.applicationContext)
            }
        }
        // Called whether or not permission was granted; does nothing when no callback is set.
        UsbBtSession.permissionResult?.invoke(granted)
    }
}
