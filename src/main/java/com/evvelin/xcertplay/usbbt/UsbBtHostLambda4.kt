package com.evvelin.xcertplay.usbbt


// Updates a peer's status from a ConnectionComplete event:
// [classId] 0 records a failed connection, any other value a completed one.
internal class UsbBtHostLambda4(
    private val complete: HciEvent.ConnectionComplete,
    private val classId: Int,
) : Function1<PeerStatus, PeerStatus> {

    override fun invoke(status: PeerStatus): PeerStatus {
        return when (classId) {
            // A failed connection keeps encryption, the PSM lists and the SDP count unchanged.
            0 -> status.copy(
                connected = false,
                failure = complete.status,
            )
            else -> status.copy(
                connected = true,
                encrypted = complete.encrypted,
                psmsRequested = emptyList(),
                psmsRefused = emptyList(),
                sdpRequests = 0,
            )
        }
    }
}
