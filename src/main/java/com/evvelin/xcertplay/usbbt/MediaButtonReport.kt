package com.evvelin.xcertplay.usbbt

import com.evvelin.xcertplay.airplay.AirPlayHid
import com.evvelin.xcertplay.airplay.AirPlaySession

/** Sends a one-byte media-button HID report: the value while pressed, 0 otherwise. */
internal fun mediaButtonReport(pressed: Boolean, value: Int): (AirPlaySession) -> Unit = { session ->
    session.sendHidReport(AirPlayHid.MEDIA_BUTTONS, byteArrayOf((if (pressed) value else 0).toByte()))
}
