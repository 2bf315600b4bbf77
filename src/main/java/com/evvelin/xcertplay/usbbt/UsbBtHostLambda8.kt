/*
 * Returns a copy of a peer's status updated from the captured HCI event, with classId choosing the
 * event kind to cast to. A classId that does not match the event's real type throws
 * ClassCastException.
 */
package com.evvelin.xcertplay.usbbt


// Updates a peer's status from the captured HCI event; [classId] selects the event kind.
internal class UsbBtHostLambda8(private val event: HciEvent, private val classId: Int) : Function1<PeerStatus, PeerStatus> {

    override fun invoke(param: PeerStatus): PeerStatus {
        return when (classId) {
            1 -> {
                val mapPeerStatus = param as PeerStatus
                val e = event as HciEvent.SimplePairingComplete
                // Status 0x00 counts as success and clears any earlier failure; any other status
                // marks pairing FAILED and keeps that code.
                if (e.status == 0x00) {
                    mapPeerStatus.copy(pairing = UsbBtHostPairing.PAIRED, failure = null)
                } else {
                    mapPeerStatus.copy(pairing = UsbBtHostPairing.FAILED, failure = e.status)
                }
            }

            2 -> {
                val param = param as PeerStatus
                val event = event as HciEvent.LinkKeyNotification
                // A link key notification alone marks the peer PAIRED and records the key type.
                param.copy(pairing = UsbBtHostPairing.PAIRED, linkKeyType = event.keyType, failure = null)
            }


            3 -> {
                val peer = param as PeerStatus
                val event = event as HciEvent.AuthenticationComplete
                // Marks FAILED and stores the event status without testing it for success.
                peer.copy(
                    pairing = UsbBtHostPairing.FAILED,
                    failure = event.status,
                )
            }


            4 -> {
                val param = param as PeerStatus
                param.copy(encrypted = (event as HciEvent.EncryptionChange).enabled)
            }


            5 -> {
                val param = param as PeerStatus
                val name = (event as HciEvent.RemoteNameRequestComplete).name
                // A blank remote name is stored as null instead of an empty string.
                param.copy(name = name.ifBlank { null })
            }

            6 -> {
                val  param = param as PeerStatus
                val  event = event as HciEvent.IoCapabilityResponse
                param.copy(remoteIoCapability = event.ioCapability)
            }

            7 -> {
                val param = param as PeerStatus
                param.copy(
                    pairing = UsbBtHostPairing.CONFIRMING,
                    confirmationNumber = (event as HciEvent.UserConfirmationRequest).numericValue,
                )
            }


            0 -> {
                val param = param as PeerStatus
                val event = event as HciEvent.CommandStatus
                // A command status marks the peer disconnected, with its status stored as the
                // failure.
                param.copy(connected = false, failure = event.status)
            }

            else -> {
                // The passkey to show goes into confirmationNumber, the field that case 7 fills
                // with the numeric comparison value.
                val param = param as PeerStatus
                param.copy(
                    pairing = UsbBtHostPairing.CONFIRMING,
                    confirmationNumber = (event as HciEvent.UserPasskeyNotification).passkey,
                )
            }
        }
    }
}
