/*
 * Handles the disconnect and connect buttons for one paired device address. Kind 0 shows a toast,
 * then on a background thread asks the driver host to drop the link to addr, and redraws the page
 * 600 ms later. Any other kind checks the receiver gate. If the gate fails it records the failure;
 * otherwise it marks addr busy and starts an ExternalBluetoothPeerTask connect in the background.
 */
package com.evvelin.xcertplay

import com.carup.car.R
import com.evvelin.xcertplay.update.MiniJson
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.HciCommands
import com.evvelin.xcertplay.usbbt.UsbBtSession

class ExternalBluetoothPeerAction(
    private val kit: DiPlayActivitySettingsKit,
    private val addr: BdAddr,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val string = kit.activity.getString(R.string.bt273_disconnected)
                val activity = kit.activity
                activity.toast(string)
                ExternalBluetoothSettingsPage.background("settings-usb-bt-disconnect") {
                    val host = UsbBtSession.driver?.host
                    if (host != null) {
                        // The host lock is held while scanning connections and queueing the
                        // command. The key of the first entry whose value is addr is the handle
                        // passed to disconnect. When there is no driver, nothing is sent.
                        synchronized(host) {
                            host.connections.entries.firstOrNull { it.value == addr }?.let {
                                host.enqueueCommand(HciCommands.disconnect(it.key))
                            }
                        }
                    }
                }
                // The redraw runs on a fixed delay rather than after the background thread ends.
                // It is skipped if the activity has no window.
                activity.window?.decorView?.postDelayed({ ExternalBluetoothSettingsPage.redraw() }, 600L)
            }
            else -> {
                val applicationContext = kit.activity.applicationContext
                val error = ExternalBluetoothSettingsPage.gate(applicationContext)
                if (error != null) {
                    ExternalBluetoothSettingsPage.failure = MiniJson.Parser(R.string.bt273_fail_connect, error)
                    kit.render()
                } else {
                    ExternalBluetoothSettingsPage.failure = null
                    // Removing addr's earlier failure and setting busy before render lets the page
                    // show the attempt. The task clears busy only if it still equals addr.
                    ExternalBluetoothSettingsPage.failed.remove(addr)
                    ExternalBluetoothSettingsPage.busy = addr
                    kit.render()
                    ExternalBluetoothSettingsPage.background(
                        "settings-usb-bt-connect",
                        ExternalBluetoothPeerTask(applicationContext, addr, 0)
                    )
                }
            }
        }
    }
}
