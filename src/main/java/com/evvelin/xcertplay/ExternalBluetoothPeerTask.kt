/*
 * Background work for one device address, run off the main thread. Kind 0 connects: it starts the
 * receiver if it is not running, asks the host to connect unless addr is already connected, polls
 * for up to 20 s, then posts the busy and failed updates and a redraw to the main thread. Any
 * other kind forgets the device: it removes its link key and stored peer name, disconnects it if
 * it is linked, and redraws.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.os.SystemClock
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.HciCommands
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings

class ExternalBluetoothPeerTask(
    private val context: Context,
    private val addr: BdAddr,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // A non-null result is the start error. It skips the connect and becomes the
                // failed entry for addr.
                val noTransportWr = if (UsbBtSession.isRunning()) null else ChoiceDialog.startAndWait(context)
                var reachedWr = false
                if (noTransportWr == null) {
                    val drv = UsbBtSession.driver
                    // An address that is already connected counts as dispatched, so no new connect
                    // is sent. A null driver or host counts as not dispatched.
                    val dispatched = addr in UsbBtSession.connectedAddresses() ||
                        drv?.host?.connectTo(addr) == true
                    if (dispatched) {
                        // Wait up to 20 s for the device to show up as connected.
                        val reachBy = SystemClock.elapsedRealtime() + 20000L
                        while (SystemClock.elapsedRealtime() < reachBy) {
                            if (addr in UsbBtSession.connectedAddresses()) { reachedWr = true; break }
                            Thread.sleep(250)
                        }
                    }
                }
                ExternalBluetoothSettingsPage.onMain {
                    // Busy is cleared only while it still points to this address, so a newer
                    // connect to another device keeps its mark.
                    if (ExternalBluetoothSettingsPage.busy == addr) ExternalBluetoothSettingsPage.busy = null
                    // When the receiver started but the device never connected, failed maps addr
                    // to null, with no error code.
                    if (!reachedWr) ExternalBluetoothSettingsPage.failed[addr] = noTransportWr
                    ExternalBluetoothSettingsPage.redraw()
                }
            }
            else -> {
                val ctxWr = context.applicationContext ?: context
                val hostWr = UsbBtSession.driver?.host
                if (hostWr != null) {
                    synchronized(hostWr) {
                        hostWr.linkKeys.prefs.edit().remove(addr.key()).commit()
                        hostWr.connections.entries.firstOrNull { it.value == addr }?.let {
                            hostWr.enqueueCommand(HciCommands.disconnect(it.key))
                        }
                        // Republishing the status makes the paired count reflect the removed key.
                        hostWr.publish(hostWr.status.copy(pairedDevices = hostWr.linkKeys.count()))
                    }
                } else {
                    // With no host, the link key is removed directly from the preferences file.
                    val ownCtxWr = ctxWr.applicationContext ?: ctxWr
                    ownCtxWr.getSharedPreferences("free_auto_usb_bt_link_keys", android.content.Context.MODE_PRIVATE)
                        .edit().remove(addr.key()).commit()
                }
                UsbBtSettings.prefs(ctxWr)
                    .edit().remove("peer_name_" + addr.key()).apply()
                ExternalBluetoothSettingsPage.onMain { ExternalBluetoothSettingsPage.redraw() }
            }
        }
    }
}
