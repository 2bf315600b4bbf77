/*
 * Copies a USB device's identity into a value class that can be compared. The string descriptors
 * are read only at API 21 and above, and each read is wrapped in runCatching so that a failure
 * gives null. forSdk clears those strings below 21, so a stored Device lines up with what of would
 * produce at that level.
 */
package com.evvelin.xcertplay.usbbt

import android.hardware.usb.UsbDevice
import com.evvelin.xcertplay.compat.RealApi

class UsbDefaultPreference {

    data class Device(
        val vendorId: Int,
        val productId: Int,
        val deviceClass: Int,
        val subclass: Int,
        val protocol: Int,
        val manufacturer: String?,
        val product: String?,
        val serial: String?
    ) {
        companion object {
            /**
             * A lower sdkInt leaves the three strings null without calling the device's string
             * getters.
             */
            fun of(device: UsbDevice, sdkInt: Int = RealApi.SDK_INT): Device = Device(
                vendorId = device.vendorId,
                productId = device.productId,
                deviceClass = device.deviceClass,
                subclass = device.deviceSubclass,
                protocol = device.deviceProtocol,
                manufacturer = if (sdkInt >= 21) runCatching { device.manufacturerName }.getOrNull() else null,
                product = if (sdkInt >= 21) runCatching { device.productName }.getOrNull() else null,
                serial = if (sdkInt >= 21) runCatching { device.serialNumber }.getOrNull() else null
            )
        }

        /**
         * Returns this same instance at 21 and above, and otherwise returns a copy with
         * manufacturer, product and serial set to null.
         */
        fun forSdk(sdkInt: Int): Device =
            if (sdkInt >= 21) {
                this
            } else {
                copy(manufacturer = null, product = null, serial = null)
            }
    }

}
