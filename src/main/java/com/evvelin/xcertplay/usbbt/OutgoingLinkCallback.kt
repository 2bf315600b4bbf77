/*
 * Handles each answer in opening the iAP2 channel on an outgoing link. Stage 0 gets the iPhone's
 * iAP2 RFCOMM channel from the SDP lookup, or null when it lists none. Stages 1 and 2 get the
 * result code of a refused L2CAP connection. A found channel opens RFCOMM with a new stage-2
 * callback, and every failure goes to UsbBtSession.dropUnlessIap2Open, which keeps the link and
 * retries later.
 */
package com.evvelin.xcertplay.usbbt

import android.util.Log

// Answers the SDP lookup (stage 0) and the refused SDP (stage 1) or RFCOMM (other stages) L2CAP connections
internal class OutgoingLinkCallback(private val host: UsbBtHost, private val handle: Int, val stage: Int) : (Int?) -> Unit {
    override operator fun invoke(p1: Int?) {
        when (stage) {
            0 -> {
                if (p1 == null) {
                    Log.i("RenbeDorUsbBt", "outgoing link: the iPhone lists no iAP2 RFCOMM channel")
                    UsbBtSession.dropUnlessIap2Open(host, handle)
                } else {
                    val iap2 = UsbBtSession.iap2
                    if (iap2.current?.isOpen() == true) {
                        Log.i(
                            "RenbeDorUsbBt",
                            "outgoing link: iAP2 already open (the iPhone opened it); not opening a second one"
                        )
                    } else {
                        Log.i("RenbeDorUsbBt", "outgoing link: the iPhone's iAP2 is on RFCOMM channel $p1; connecting")
                        // Connects L2CAP PSM 3 (RFCOMM) to the iPhone's channel p1, and each
                        // opened DLC goes to iap2.offer, where takeIap2 picks it up; a refusal
                        // comes back to this class at stage 2.
                        host.openL2cap(
                            handle, 3,
                            RfcommL2capService(emptySet(), { iap2.offer(it) }, { }, p1),
                            OutgoingLinkCallback(host, handle, 2)
                        )
                    }
                }
            }
            1 -> {
                Log.i("RenbeDorUsbBt", "outgoing link: SDP L2CAP connection refused result=$p1")
                UsbBtSession.dropUnlessIap2Open(host, handle)
            }
            else -> {
                Log.i("RenbeDorUsbBt", "outgoing link: RFCOMM L2CAP connection refused result=$p1")
                UsbBtSession.dropUnlessIap2Open(host, handle)
            }
        }
    }
}
