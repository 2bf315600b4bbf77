/*
 * Polls on the controller's main handler every 500 ms for USB permission to the iPhone, and stops
 * once the controller closes or a newer poll generation begins. Each poll checks, in order, for a
 * grant, a dialog that has been shown, a re-ask allowed by the prompt policy, and then the
 * deadline. promptSeen is shared by reference, so the "dialog shown" log survives across reposted
 * polls. Unlike the CH341 check, this one does not depend on the controller phase.
 */
package com.evvelin.xcertplay.orchestration

import android.hardware.usb.UsbDevice
import com.evvelin.xcertplay.transport.IphoneUsbHost
import kotlin.jvm.internal.Ref

internal class IphonePermissionCheck(
    private val controller: CarPlayController,
    private val generation: Int,
    private val deadlineNanos: Long,
    private val device: UsbDevice,
    private val promptSeen: Ref.BooleanRef,
) : Runnable {
    override fun run() {
        if (controller.closed || generation != controller.permissionPollGeneration) return
        // Re-resolve the iPhone on every poll; fall back to the originally requested device.
        val currentDevice = runCatching { controller.iphoneHost.discover().firstOrNull() }.getOrNull() ?: device
        if (controller.usbManager.hasPermission(currentDevice)) {
            controller.onIphonePermission(IphoneUsbHost.PermissionResult.Granted(currentDevice))
            return
        }
        // Report the shown dialog only once.
        if (!promptSeen.element) {
            val promptAt = CarPlayController.usbPrompt.timestampNanos()
            val lostAt = WifiCredentialQr.lostAtNanos
            // The dialog counts as shown only when both timestamps are set (a zero value means
            // unset) and the focus loss came at or after the prompt. For example, a prompt at 100
            // and a loss at 150 count as shown.
            if (promptAt != 0L && lostAt != 0L && lostAt >= promptAt) {
                promptSeen.element = true
                controller.debugLog("wired USB permission dialog shown (Free Auto lost the focus to it)", urgent = true)
            }
        }
        // The policy decides, per device, whether the dialog may be asked for once more.
        if (WiredUsbPromptPolicy.mayReask(
                deviceKey = WiredUsbPromptPolicy.deviceKey("iphone", currentDevice.vendorId, currentDevice.productId),
                promptAtNanos = CarPlayController.usbPrompt.timestampNanos(),
                nowNanos = System.nanoTime(),
            )
        ) {
            CarPlayController.usbPrompt.clear()
            controller.askIphonePermission(currentDevice, "re-asked once (Free Auto kept the focus: the dialog did not appear)")
            // After a re-ask this poll returns without reposting itself.
            return
        }
        if (System.nanoTime() >= deadlineNanos) {
            // On timeout the prompt timestamp is cleared, as it is on a re-ask, and the shared
            // flag lets only the first failing path report.
            CarPlayController.usbPrompt.clear()
            if (controller.permissionGrant.compareAndSet(false, true)) {
                controller.onStatus(CarPlayStatus.Failed("iPhone USB permission was not granted; tap Reconnect iPhone to retry"))
            }
            return
        }
        controller.mainHandler.postDelayed(this, 500)
    }
}
