/*
 * Builds the USB Bluetooth receiver rows each time the section is drawn, reading the session's
 * last status and the page object's flags, drafts and failures. The first draw registers a
 * listener on UsbBtSession that posts a redraw to the main thread when a status changes what the
 * section shows. Buttons hand their work to the page's action classes by kind, and the phone list
 * merges bonded and connected addresses.
 */
package com.evvelin.xcertplay

import android.widget.LinearLayout
import com.carup.car.R
import com.evvelin.xcertplay.usbbt.Phase
import com.evvelin.xcertplay.usbbt.UsbBtSession
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import com.evvelin.xcertplay.usbbt.usbBluetoothAttach
import java.lang.ref.WeakReference

// The USB Bluetooth receiver section of the settings (its state and handlers are
// ExternalBluetoothSettingsPage's): the receiver's switch, the USB permission and recovery
// buttons, discoverability, its name, and the paired and connected phones with connect,
// disconnect and forget.

/** The receiver's settings section. */
fun DiPlayActivity.receiverSection(): DiPlayActivity.SectionSpec =
    DiPlayActivity.SectionSpec(getString(R.string.usb_bt_title), R.drawable.ic_dp_bluetooth) { receiverRows(it) }

internal fun DiPlayActivity.receiverRows(col: LinearLayout) {
    val kit = settingsKit
    val page = ExternalBluetoothSettingsPage
    // The kit is held weakly so the long-lived page object does not keep the activity alive.
    page.shown = WeakReference(kit)
    // The flag makes the listener register once per page object rather than on every draw.
    if (!page.listening) {
        page.listening = true
        // Redrawn when what the section shows changes, not on every status the host publishes.
        UsbBtSession.listeners += { status ->
            val key = "${status.phase}/${status.discoverableOffByPerson}/${status.pairedDevices}/${status.peer?.connected}/${status.name}"
            if (key != page.lastKey) {
                // The key is stored before the redraw is posted, so repeats of the same status
                // while the redraw is pending cause no further redraws.
                page.lastKey = key
                page.onMain { page.redraw() }
            }
        }
    }
    val status = UsbBtSession.lastStatus
    // A null lastStatus counts as not ready, so the status!! uses below only run when a status is
    // present.
    val ready = UsbBtSession.isRunning() && status?.phase == Phase.DISCOVERABLE
    // Starting takes precedence over ready; otherwise the subtitle is empty.
    val sub = when {
        page.starting -> getString(R.string.usb_bt_starting)
        ready -> getString(R.string.usb_bt_ready, status!!.name)
        else -> ""
    }
    // On while the receiver runs or starts (the setting alone is on by default).
    kit.toggle(col, getString(R.string.usb_bt_switch), sub, UsbBtSettings.enabled(this) && (page.starting || UsbBtSession.isRunning())) { on ->
        HotspotSettingsPageToggle(kit, 1).invoke(on)
    }
    if (page.starting) DiPlayActivitySettingsKit.disableLastToggle(col)
    // A failure shows its string resource with its s value in brackets.
    page.failure?.let { col.addView(label(getString(it.i) + " (" + it.s + ")", 14, Glass.current.bad, false)) }
    if (page.gate(this) == "BT-03-NOPERM") {
        col.addView(kit.miniButton(getString(R.string.usb_bt_allow_usb), ExternalBluetoothActivityAction(this, kit, 0)))
    }
    if (page.receiverFailure != null) {
        val (title, action) = page.receiverAction(kit)
        col.addView(kit.miniButton(title, action))
    }
    if (ready) {
        // Drawn on unless the person switched discoverability off.
        kit.toggle(col, getString(R.string.usb_bt_discoverable), "", !status!!.discoverableOffByPerson) { on ->
            HotspotSettingsPageToggle(kit, 2).invoke(on)
        }
    }

    kit.divider(col)
    col.addView(label(getString(R.string.usb_bt_name), 15, Glass.current.muted, false))
    // The draft starts from the current name, so Save keeps it when it is not edited.
    if (page.draftName == null) page.draftName = UsbBtSettings.name(this)
    col.addView(kit.field(page.draftName!!, 248, false, false, getString(R.string.usb_bt_name)) {
        page.draftName = it?.toString()
    })
    col.addView(kit.miniButton(getString(R.string.save), WifiModeThunk(kit, 7)))

    kit.divider(col)
    col.addView(label(getString(R.string.usb_bt_phones), 15, Glass.current.muted, false))
    // distinct gives a phone that is both paired and connected a single entry; the empty text
    // appears only when both lists are empty.
    val paired = usbBluetoothAttach().userBonds()
    val connected = UsbBtSession.connectedAddresses()
    if (paired.isEmpty() && connected.isEmpty()) col.addView(label(getString(R.string.usb_bt_no_phones), 14, Glass.current.muted, false))
    for (addr in (paired + connected).distinct()) {
        // The name saved under peer_name_ plus the address key wins; otherwise the address's text
        // is shown.
        val name = UsbBtSettings.prefs(this).getString("peer_name_" + addr.key(), null) ?: addr.toString()
        // Precedence is busy, then connected, then failed; an empty state leaves the name alone.
        val state = when {
            page.busy == addr -> getString(R.string.usb_bt_starting)
            addr in connected -> getString(R.string.bt273_connected)
            page.failed.containsKey(addr) -> getString(R.string.bt273_fail_connect)
            else -> ""
        }
        col.addView(label(if (state.isEmpty()) name else "$name · $state", 16, Glass.current.text, false))
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Connected phones get Disconnect, and others get Connect unless they are busy; only
        // paired ones get Forget, so a connected phone that is not paired has no Forget button.
        if (addr in connected) {
            buttons.addView(kit.miniButton(getString(R.string.usb_bt_disconnect), ExternalBluetoothPeerAction(kit, addr, 0)))
        } else if (page.busy != addr) {
            buttons.addView(kit.miniButton(getString(R.string.usb_bt_connect), ExternalBluetoothPeerAction(kit, addr, 1)))
        }
        if (addr in paired) buttons.addView(kit.miniButton(getString(R.string.usb_bt_forget), DiPlayActivityLambda204(kit, addr, name, 2)))
        col.addView(buttons)
    }
    kit.divider(col)
    valueRow(col, getString(R.string.wireless_connection_help), "") { WifiModeThunk(kit, 1).invoke() }
}
