package com.evvelin.xcertplay.usbbt

/** Snapshot of the paired computer's connection state. */
data class PeerStatus(
    val address: BdAddr,
    val name: String?,
    val connected: Boolean,
    val pairing: UsbBtHostPairing,
    /** Number to confirm during pairing, if any. */
    val confirmationNumber: Int?,
    val encrypted: Boolean,
    /** The computer's HCI IO Capabilities byte, if it was received. */
    val remoteIoCapability: Int?,
    val linkKeyType: Int?,
    /** Failure status the computer reported, if any. */
    val failure: Int?,
    val psmsRequested: List<Int>,
    /** Requested by the peer and not opened. */
    val psmsRefused: List<Int>,
    val sdpRequests: Int,
)
