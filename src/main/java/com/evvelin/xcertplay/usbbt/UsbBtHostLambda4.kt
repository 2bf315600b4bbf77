package com.evvelin.xcertplay.usbbt

import kotlin.jvm.functions.Function1

// Updates a peer's status from a ConnectionComplete event:
// [classId] 0 records a failed connection, any other value a completed one.
internal class UsbBtHostLambda4(
    private val complete: HciEvent.ConnectionComplete,
    private val classId: Int,
) : Function1<UsbBtHost.PeerStatus, UsbBtHost.PeerStatus> {

    override fun invoke(status: UsbBtHost.PeerStatus): UsbBtHost.PeerStatus {
        return when (classId) {
            // A failed connection keeps encryption, channels, profiles and retries unchanged.
            0 -> status.copy(
                connected = false,
                error = complete.status,
            )
            else -> status.copy(
                connected = true,
                encrypted = complete.encrypted,
                channels = emptyList(),
                profiles = emptyList(),
                retries = 0,
            )
        }
    }
}
