package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

/**
 * The endpoints of a USB Bluetooth dongle's HCI interface, as [UsbBluetoothHci.endpointsOf] finds
 * them: the interrupt IN endpoint that carries HCI events ([control]), and the bulk pair that
 * carries ACL data, either of which may be missing on a broken descriptor.
 */
data class UsbHciEndpoints(
    val iface: UsbInterface,
    val control: UsbEndpoint,
    val aclIn: UsbEndpoint?,
    val aclOut: UsbEndpoint?,
)
