/*
 * Polls on the controller's main handler every 500 ms until USB permission for the CH341 device is
 * granted, then hands the grant to the controller, or reports a failure once the deadline passes.
 */
package com.evvelin.xcertplay.orchestration

import android.hardware.usb.UsbDevice
import com.evvelin.xcertplay.transport.Ch341UsbHost

internal class Ch341PermissionCheck(
    private val controller: CarPlayController,
    private val generation: Int,
    private val deadlineNanos: Long,
    private val device: UsbDevice
) : Runnable {
    override fun run() {
        // A poll ends silently if the controller is closed, has left the MFI phase, or a newer
        // poll generation has replaced this one.
        if (controller.closed || controller.phase != CarPlayController.Phase.MFI || generation != controller.permissionPollGeneration) return
        if (controller.usbManager.hasPermission(device)) {
            controller.onCh341Permission(Ch341UsbHost.PermissionResult.Granted(device))
            return
        }
        if (System.nanoTime() >= deadlineNanos) {
            // Report the failure only once across all permission paths.
            if (controller.permissionGrant.compareAndSet(false, true)) {
                controller.onStatus(CarPlayStatus.Failed("MFi USB permission was not granted; reconnect the CH341 to retry"))
            }
            return
        }
        controller.mainHandler.postDelayed(this, 500)
    }
}
