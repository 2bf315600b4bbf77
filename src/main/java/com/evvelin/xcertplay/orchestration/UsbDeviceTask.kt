/*
 * Performs USB permission steps for one device, choosing the step by variant. Variant 0 makes the
 * permission UI visible and schedules variant 1 on the main handler 400 ms later. Variant 1
 * requests the USB-Bluetooth permission and shows the default-handler hint only while a stored
 * flag is unset. Variant 2 requests CH341 permission while in the MFI phase and, if the system
 * must ask, starts a polling check. Any other variant runs an iPhone USB diagnosis and ignores its
 * errors.
 */
package com.evvelin.xcertplay.orchestration

import android.hardware.usb.UsbDevice
import com.evvelin.xcertplay.transport.Ch341UsbHost
import com.evvelin.xcertplay.usbbt.UsbBtSession

class UsbDeviceTask(
    val controller: CarPlayController,
    val device: UsbDevice,
    val variant: Int,
) : Runnable {

    override fun run() {
        when (variant) {
            0 -> {
                controller.ensureUsbPermissionVisible.invoke()
                controller.mainHandler.postDelayed(UsbDeviceTask(controller, device, 1), 400L)
            }
            1 -> {
                val appContext = controller.appContext
                // A failed permission request is ignored, so the hint step below still runs.
                try {
                    UsbBtSession.requestPermission(appContext, device)
                } catch (e: Throwable) {
                }
                // The default-handler hint is shown only the first time.
                val firstTime = runCatching {
                    val sharedPreferences = (appContext.applicationContext ?: appContext)
                        .getSharedPreferences("renbedor_usb_bt_permission", 0)
                    if (!sharedPreferences.getBoolean("hint_shown", false)) {
                        // apply() writes in the background, but the in-memory value changes at
                        // once, so a later read already sees true.
                        sharedPreferences.edit().putBoolean("hint_shown", true).apply()
                        true
                    } else {
                        false
                    }
                }.getOrDefault(false)
                if (firstTime) {
                    try {
                        controller.showUsbBluetoothDefaultHint.invoke()
                    } catch (e: Throwable) {
                    }
                }
            }
            2 -> {
                if (!controller.closed && controller.phase == CarPlayController.Phase.MFI) {
                    try {
                        // A null ch341Host throws here, and the catch below reports it through
                        // fail().
                        val ch341Host = controller.ch341Host!!
                        when (val request = ch341Host.requestPermission(device)) {
                            is Ch341UsbHost.PermissionRequest.AlreadyGranted -> {
                                // Both branches clear permissionGrant before the grant is handled
                                // or polled.
                                controller.permissionGrant.set(false)
                                controller.onCh341Permission(Ch341UsbHost.PermissionResult.Granted(request.device))
                            }
                            is Ch341UsbHost.PermissionRequest.Requested -> {
                                controller.permissionGrant.set(false)
                                // Each request gets a new poll generation; for example, going from
                                // 3 to 4 gives this check generation 4.
                                val generation = ++controller.permissionPollGeneration
                                // Poll for the grant for up to two minutes.
                                val expiresAtNanos = 120000000000L + System.nanoTime()
                                // The first check runs 500 ms later on the main handler.
                                controller.mainHandler.postDelayed(
                                    Ch341PermissionCheck(controller, generation, expiresAtNanos, device),
                                    500L,
                                )
                            }
                        }
                    } catch (e: Throwable) {
                        controller.fail(e)
                    }
                }
            }
            else -> {
                try {
                    controller.iphoneHost.diagnoseUsbState(device)
                } catch (e: Throwable) {
                }
            }
        }
    }
}
