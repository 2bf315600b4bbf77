package com.evvelin.xcertplay.usbbt

/** Everything the screen needs, in one snapshot. */
data class Status(
    val phase: Phase,
    /** The name this device announces. */
    val name: String,
    val controller: UsbBtControllerInfo,
    val step: String?,
    val error: String?,
    val peer: PeerStatus?,
    val pairedDevices: Int,
    /** Whether this device is announcing itself. */
    val discoverable: Boolean,
    /** Whether discoverability was turned off by the user. */
    val discoverableOffByPerson: Boolean,
)
