package com.evvelin.xcertplay

import android.content.Context
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.AdbNmsRouteRepair
import com.evvelin.xcertplay.usbbt.Phase
import com.evvelin.xcertplay.usbbt.UsbBtSession

// The USB Bluetooth receiver's part of ChoiceDialog (its callers say ChoiceDialog.dongle /
// ChoiceDialog.startAndWait); it waits for the USB Bluetooth host (UsbBtSession).

/**
 * The attached BT dongle's product name and permission state, or null when no dongle is plugged in.
 * Reports only; it never starts or stops the host.
 */
fun ChoiceDialog.dongle(context: Context): AdbNmsRouteRepair.Result? {
    val dongle = UsbBtSession.attachedDongle(context) ?: return null
    return AdbNmsRouteRepair.Result(
        UsbBtSession.hasPermission(context, dongle),
        (if (RealApi.SDK_INT >= 21) runCatching { dongle.productName }.getOrNull() else null) ?: "",
    )
}

/** Start the USB BT session and wait for the host Ready signal (<= 8 s). Null = ready. */
fun ChoiceDialog.startAndWait(context: Context): String? {
    // An exception from start becomes Failed, so it is reported as BT-06-SELFTEST instead of
    // being thrown.
    val issue =
        when (
            val result =
                runCatching { UsbBtSession.start(context) }
                    .getOrElse { UsbBtSession.StartResult.Failed(it.javaClass.simpleName) }
        ) {
            is UsbBtSession.StartResult.Started, is UsbBtSession.StartResult.AlreadyRunning -> null
            is UsbBtSession.StartResult.NoUsbHost, is UsbBtSession.StartResult.NoDongle -> "BT-01-NODONGLE"
            is UsbBtSession.StartResult.NeedsPermission -> "BT-03-NOPERM"
            is UsbBtSession.StartResult.DrivenByKernel -> "BT-07-KERNEL"
            is UsbBtSession.StartResult.Failed -> "BT-06-SELFTEST"
        }
    if (issue != null) return issue
    // Reached only after Started or AlreadyRunning. Any phase other than DISCOVERABLE after
    // the wait is reported as BT-06-SELFTEST.
    return if (UsbBtSession.awaitReady(8000L) != Phase.DISCOVERABLE) "BT-06-SELFTEST" else null
}
