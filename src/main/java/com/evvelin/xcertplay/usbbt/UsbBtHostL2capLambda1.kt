package com.evvelin.xcertplay.usbbt

import com.evvelin.xcertplay.airplay.AirPlaySession

/** Records a PSM the peer asked for, and marks it refused unless it was opened. */
internal fun rememberPsm(psm: Int, opened: Boolean): PeerStatus.() -> PeerStatus = {
    copy(
        psmsRequested = (psmsRequested + psm).distinct(),
        psmsRefused = if (opened) psmsRefused else (psmsRefused + psm).distinct(),
    )
}

/** Sends a one-byte knob HID report: the value while pressed, 0 otherwise. */
internal fun knobReport(pressed: Boolean, value: Int): (AirPlaySession) -> Unit = { session ->
    session.sendHidReport(707406380, byteArrayOf((if (pressed) value else 0).toByte()))
}
