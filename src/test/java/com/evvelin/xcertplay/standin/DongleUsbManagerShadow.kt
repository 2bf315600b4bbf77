package com.evvelin.xcertplay.standin

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowUsbManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Test helper: plugs the USB Bluetooth dongle stand-in (stubs/, [UsbBtDongle]) into Robolectric's
 * UsbManager. Robolectric's own connection only echoes bulk writes into a pipe, so this shadow
 * hands out the dongle's fake connection from openDevice; every other device keeps Robolectric's.
 * Installed with `@Config(shadows = [DongleUsbManagerShadow::class])`; then
 * `DongleUsbManagerShadow.plugIn(context, dongle)` lists the dongle (with the app's USB permission
 * unless `permitted` is false).
 */
@Implements(UsbManager::class)
class DongleUsbManagerShadow : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        dongles[device.deviceName]?.openConnection() ?: super.openDevice(device)

    companion object {
        private val dongles = ConcurrentHashMap<String, UsbBtDongle>()

        @JvmStatic
        @JvmOverloads
        fun plugIn(context: Context, dongle: UsbBtDongle, permitted: Boolean = true) {
            dongles[dongle.deviceName] = dongle
            shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dongle.device, permitted)
        }

        @JvmStatic
        fun unplug(context: Context, dongle: UsbBtDongle) {
            shadowOf(context.getSystemService(UsbManager::class.java)).removeUsbDevice(dongle.device)
            dongles.remove(dongle.deviceName)
        }

        @Resetter
        @JvmStatic
        fun resetDongles() {
            dongles.clear()
            ShadowUsbManager.reset()
        }
    }
}
