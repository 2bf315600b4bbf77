package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.airplay.AirPlayHid
import com.evvelin.xcertplay.airplay.AirPlaySession

/** Sends one media- or telephony-button HID report followed by a zero (release) report. */
internal class HidButtonPressTask(val session: AirPlaySession, val value: Int, val kind: Int) : java.lang.Runnable {

    override fun run() {
        // Kind 0 sends on MEDIA_BUTTONS and every other kind on TELEPHONY_BUTTONS. Only the low byte
        // of value is sent, so 300 goes out as 44.
        when (kind) {
            0 -> {
                session.sendHidReport(
                    AirPlayHid.MEDIA_BUTTONS,
                    byteArrayOf(value.toByte())
                )
                // The zero report follows right away, so the value is never left held.
                session.sendHidReport(
                    AirPlayHid.MEDIA_BUTTONS,
                    byteArrayOf(0)
                )
            }
            else -> {
                session.sendHidReport(
                    AirPlayHid.TELEPHONY_BUTTONS,
                    byteArrayOf(value.toByte())
                )
                session.sendHidReport(
                    AirPlayHid.TELEPHONY_BUTTONS,
                    byteArrayOf(0)
                )
            }
        }
    }
}
