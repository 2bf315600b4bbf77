package com.evvelin.xcertplay

import com.carup.car.R
import com.renbedor.v11.RecoveryUi

// The home screen's connection status: the status row and the two cards, drawn from the connection
// state (ConnectionProgress) with the checklist of ConnectionSteps, as the projection screen's
// waiting panel draws its row (CarPlayHostActivity.renderPanelRow).

/**
 * The status row for [s]: tone and title by phase, the checklist segments of the attempt, and the
 * buttons the phase offers. A stopped attempt takes v11's recovery words for its error code
 * (RecoveryUi.title/detail) and offers retry and the other transport; RecoveryUi.homeRow may then
 * rewrite it (the dual-stack retry, the wired no-TCP timeout).
 */
fun DiPlayActivity.statusRow(s: ConnectionProgress.State): ConnectionUi.Row {
    val phase = s.phase
    val segments = if (phase == ConnectionProgress.Phase.IDLE) null else {
        val marks = ArrayList(ConnectionProgress.marksOf(s, phase))
        val step = if (phase == ConnectionProgress.Phase.CONNECTED) {
            ConnectionProgress.connectedStep(s, ConnectionProgress.connectedEvidence(s))
        } else s.step
        ConnectionUi.Segments(ConnectionSteps.of(s.wireless).size, step, phase == ConnectionProgress.Phase.STUCK, marks)
    }
    val transport = getString(if (s.wireless) R.string.tile_wireless_title else R.string.tile_wired_title)
    val allSteps = ConnectionUi.Button(getString(R.string.row_all_steps), ConnectionUi.RowAction.ALL_STEPS, false)
    val other = if (s.wireless) {
        ConnectionUi.Button(getString(R.string.row_use_wired), ConnectionUi.RowAction.USE_WIRED, false)
    } else {
        ConnectionUi.Button(getString(R.string.row_use_wireless), ConnectionUi.RowAction.USE_WIRELESS, false)
    }
    // "Wi-Fi details" (the Wi-Fi card) while a wireless session has the car's Wi-Fi up.
    val wifi = listOfNotNull(ConnectionUi.Button(getString(R.string.host_quick_wifi_qr), ConnectionUi.RowAction.QS_WIFI_QR, false)
        .takeIf { s.wireless && carWifi() != null })
    // "All steps" opens the checklist under the row.
    val none = if (!s.stepsExpanded || segments == null) emptyList<ConnectionUi.Path>()
    else ConnectionSteps.paths(this, s.wireless, segments.current, segments.marks)
    val row = when (phase) {
        ConnectionProgress.Phase.IDLE -> ConnectionUi.Row(ConnectionUi.Tone.INFO,
            getString(R.string.row_idle_title), getString(R.string.row_idle_hint), none, null, listOf(allSteps))
        ConnectionProgress.Phase.CONNECTING -> ConnectionUi.Row(ConnectionUi.Tone.BUSY,
            getString(R.string.row_connecting), s.handled ?: s.note ?: transport, none, segments,
            listOf(ConnectionUi.Button(getString(R.string.row_stop), ConnectionUi.RowAction.CANCEL, false), allSteps) + wifi)
        ConnectionProgress.Phase.RECONNECTING -> ConnectionUi.Row(ConnectionUi.Tone.BUSY,
            getString(R.string.row_reconnecting), s.note ?: transport, none, segments,
            listOf(ConnectionUi.Button(getString(R.string.row_stop), ConnectionUi.RowAction.STOP_RECONNECT, false), allSteps) + wifi)
        ConnectionProgress.Phase.STUCK -> ConnectionUi.Row(ConnectionUi.Tone.BAD,
            RecoveryUi.title(s.errorCode, s.stuckTitle ?: getString(R.string.row_stuck)),
            RecoveryUi.detail(s.errorCode, s.stuckDetail ?: s.errorCode ?: ""), none, segments,
            listOf(ConnectionUi.Button(getString(R.string.row_retry), ConnectionUi.RowAction.RETRY, true), other, allSteps) + wifi)
        ConnectionProgress.Phase.CONNECTED -> ConnectionUi.Row(ConnectionUi.Tone.OK,
            getString(R.string.row_connected), s.picture?.line ?: transport, none, segments,
            listOf(ConnectionUi.Button(getString(R.string.row_disconnect), ConnectionUi.RowAction.DISCONNECT, false)))
    }
    return RecoveryUi.homeRow(this, row)
}

/** A card's status line and button for its transport ([wireless]) in the state [s]. */
fun DiPlayActivity.cardTexts(s: ConnectionProgress.State, wireless: Boolean): Pair<String, String> {
    val hint = getString(if (wireless) R.string.card_wireless_hint else R.string.card_wired_hint)
    if (s.wireless != wireless) return hint to getString(R.string.card_connect)
    return when (s.phase) {
        ConnectionProgress.Phase.CONNECTED -> getString(R.string.card_connected) to getString(R.string.card_open_carplay)
        ConnectionProgress.Phase.CONNECTING, ConnectionProgress.Phase.RECONNECTING ->
            getString(R.string.card_connecting) to getString(R.string.card_open_carplay)
        else -> hint to getString(R.string.card_connect)
    }
}
