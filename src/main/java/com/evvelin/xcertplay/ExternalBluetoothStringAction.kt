/*
 * Callback whose meaning depends on kind and one text value. Kind 0 renames the receiver, but only
 * while it is discoverable. Kinds 1 and 2 report the result of a receiver start: kind 1 comes from
 * switch-on and also clears starting, and kind 2 comes from restart. The CarPlayController
 * constructor gives kind 3, which returns whether the network interface named text is unusable.
 */
package com.evvelin.xcertplay

import com.carup.car.R
import com.evvelin.xcertplay.orchestration.CarPlayController
import com.evvelin.xcertplay.usbbt.HciCommands
import com.evvelin.xcertplay.usbbt.Phase
import com.evvelin.xcertplay.usbbt.UsbBtIdentity
import com.evvelin.xcertplay.usbbt.UsbBtSession
import java.net.NetworkInterface

class ExternalBluetoothStringAction(
    private val text: String?,
    private val kind: Int
) : () -> Any {

    /**
     * The controller argument is not stored; only text is kept, with kind 3.
     */
    constructor(controller: CarPlayController, text: String?) : this(text, 3)

    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val host = UsbBtSession.driver?.host
                if (host != null) {
                    synchronized(host) {
                        if (host.status.phase == Phase.DISCOVERABLE && text!!.isNotBlank()) {
                            // The local name field is 248 bytes; keep room for the terminating NUL.
                            val localNameWr = HciCommands.utf8Prefix(247, text).copyOf(248)
                            host.enqueueCommand(HciCommands.command(HciCommands.WRITE_LOCAL_NAME, localNameWr))
                            val ident = host.identity
                            // The identity is rebuilt with the new name and its other fields
                            // unchanged, so the extended inquiry response advertises the same name
                            // as the local name command.
                            val renamed = UsbBtIdentity(
                                text,
                                ident.classOfDevice,
                                ident.iap2RfcommChannel,
                                ident.ioCapability
                            )
                            host.enqueueCommand(HciCommands.writeExtendedInquiryResponse(renamed.extendedInquiryResponse(host.info.inquiryTxPower)))
                            host.publish(host.status.copy(name = text))
                        }
                    }
                }
            }
            1 -> {
                ExternalBluetoothSettingsPage.starting = false
                ExternalBluetoothSettingsPage.noteStart(R.string.bt273_fail_open, text)
                ExternalBluetoothSettingsPage.redraw()
            }
            2 -> {
                ExternalBluetoothSettingsPage.noteStart(R.string.bt273_fail_open, text)
                ExternalBluetoothSettingsPage.redraw()
            }
            else -> {
                // True when the interface is missing, down or has no address yet.
                return try {
                    val ifc = NetworkInterface.getByName(text)
                    ifc == null || !ifc.isUp || !ifc.inetAddresses.hasMoreElements()
                } catch (_: Throwable) { true }
            }
        }
        // Kinds 0, 1 and 2 reach this line and return Unit; every other kind has already returned
        // a Boolean above.
        return Unit
    }
}
