package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbConfiguration

/**
 * One USB configuration: its configuration value, its interfaces, and the framework
 * UsbConfiguration when it came from the framework API (null when built from raw descriptors).
 */
data class UsbConfigView(
    val id: Int,
    val interfaces: List<UsbInterfaceView>,
    val framework: UsbConfiguration?,
)
