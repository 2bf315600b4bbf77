/*
 * Draws the car hotspot page from three sources: the system hotspot state, unsaved drafts kept in
 * QrBitmap, and the result of the last change. Every field edit is copied into a draft, so a
 * redraw keeps what was typed. The buttons hand their work by kind to WifiModeThunk,
 * HotspotSettingsPageToggle and HotspotSettingsPageRunner. proceedCreateHotspot fills the password
 * draft and starts a SAVE change through QrBitmap.start.
 */
package com.evvelin.xcertplay

import android.widget.LinearLayout
import com.carup.car.R
import com.evvelin.xcertplay.network.RenbeDorHotspotName
import com.evvelin.xcertplay.network.SystemHotspotControl
import java.lang.ref.WeakReference

// The car hotspot page of the settings: the system hotspot switch, its name and password
// (checked before a save: 1-32 bytes, 8-63 characters), the result of the last change with the
// write-settings request and the root retry, its QR code, and a new car Wi-Fi.

internal fun DiPlayActivity.hotspotRows(col: LinearLayout) {
    val kit = settingsKit
    // If the read fails, state is null: the switch shows the unknown text and is drawn off, since
    // on == true is false for null.
    val state = runCatching { SystemHotspotControl.read(this) }.getOrNull()
    val on = state?.on
    kit.toggle(col, getString(R.string.hs273_switch), getString(when (on) {
        true -> R.string.hs273_state_on
        false -> R.string.hs273_state_off
        null -> R.string.hs273_state_unknown
    }), on == true) { checked -> HotspotSettingsPageToggle(kit, 0).invoke(checked) }
    // While a change is running, the switch just added is disabled.
    if (QrBitmap.running != null) DiPlayActivitySettingsKit.disableLastToggle(col)

    // Drafts come first, then the system's values, then storedSsid() for the name or an empty
    // password.
    val name = QrBitmap.draftName ?: state?.name ?: storedSsid()
    val password = QrBitmap.draftPassword ?: state?.password ?: ""
    col.addView(label(getString(R.string.hs273_name), 15, Glass.current.muted, false))
    // A null text clears the draft, so the next redraw falls back to the system name.
    col.addView(kit.field(name, 32, false, false, getString(R.string.hs273_name)) { QrBitmap.draftName = it?.toString() })
    col.addView(label(getString(R.string.hs273_password), 15, Glass.current.muted, false))
    val passwordField = kit.field(password, 63, true, QrBitmap.showPassword, getString(R.string.hs273_password)) {
        QrBitmap.draftPassword = it?.toString()
    }
    // Held weakly so the shared QrBitmap state does not keep this view alive after a redraw
    // replaces it.
    QrBitmap.passwordField = WeakReference(passwordField)
    col.addView(passwordField)

    val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    buttons.addView(kit.miniButton(getString(if (QrBitmap.showPassword) R.string.hide_keyboard else R.string.show_password), WifiModeThunk(kit, 12)))
    buttons.addView(kit.miniButton(getString(R.string.hs273_new_password), WifiModeThunk(kit, 13)))
    buttons.addView(kit.miniButton(getString(R.string.save), WifiModeThunk(kit, 14)))
    buttons.addView(kit.miniButton(getString(R.string.hs273_show_qr)) {
        // Uses the name and password captured at this draw, with the name trimmed, not edits typed
        // since then.
        WifiModeClickListener(this, 0, QrBitmap.wifiText(name.trim(), password)).onClick(null)
    })
    col.addView(buttons)

    val result = QrBitmap.result
    if (QrBitmap.reveal && result != null) {
        // On failure, the name and password codes get their own causes, and any other code goes
        // into the generic message, with an empty string for a null code.
        val text = if (result.ok) getString(when (result.kind) {
            HotspotSettingsPage.Kind.ON -> R.string.hs273_done_on
            HotspotSettingsPage.Kind.OFF -> R.string.hs273_done_off
            HotspotSettingsPage.Kind.SAVE -> R.string.hs273_done_save
        }) else when (result.code) {
            "HS-03-NAME" -> getString(R.string.hs273_cause_name)
            "HS-02-PW" -> getString(R.string.hs273_cause_pw)
            else -> getString(R.string.hs273_failed, result.code ?: "")
        }
        col.addView(label(text, 14, if (result.ok) Glass.current.good else Glass.current.bad, false))
        if (!result.ok && result.code == SystemHotspotControl.Outcome.NEEDS_WRITE_SETTINGS.code) {
            col.addView(kit.miniButton(getString(R.string.hs273_write_settings), WifiModeThunk(kit, 8)))
        }
        // A root retry is offered only for a denied or timed-out change that was not already made
        // through root.
        if (!result.ok && !result.viaRoot && (result.code == SystemHotspotControl.Outcome.DENIED.code ||
                result.code == SystemHotspotControl.Outcome.TIMED_OUT.code)) {
            col.addView(kit.miniButton(getString(R.string.hs273_root_retry), HotspotSettingsPageRunner(kit, result, 0)::invoke))
        }
    }
    kit.divider(col)
    kit.actionRow(col, getString(R.string.new_car_wifi), getString(R.string.car_wifi_new_body), null)
        .setOnClickListener { WifiModeThunk(kit, 15).invoke() }
}

/** A new car Wi-Fi (confirmed in the page): a fresh password, saved to the system hotspot. */
fun DiPlayActivity.proceedCreateHotspot() {
    // The new password goes into the draft, is shown in clear, and is saved as a SAVE change.
    QrBitmap.draftPassword = RenbeDorHotspotName.generatePassword()
    QrBitmap.showPassword = true
    QrBitmap.dropStaleResult()
    QrBitmap.start(settingsKit, HotspotSettingsPage.Kind.SAVE, false)
}
