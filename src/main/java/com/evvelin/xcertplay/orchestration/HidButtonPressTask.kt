package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.airplay.AirPlaySession

/** Sends one media- or telephony-button HID report followed by a zero (release) report. */
internal class HidButtonPressTask(val session: AirPlaySession, val value: Int, val kind: Int) : java.lang.Runnable {

    override fun run() {
        // Kind 0 sends on report id 707406380 and every other kind on 707406381. Only the low byte
        // of value is sent, so 300 goes out as 44.
        when (kind) {
            0 -> {
                session.sendHidReport(
                    707406380,
                    byteArrayOf(value.toByte())
                )
                // The zero report follows right away, so the value is never left held.
                session.sendHidReport(
                    707406380,
                    byteArrayOf(0)
                )
            }
            else -> {
                session.sendHidReport(
                    707406381,
                    byteArrayOf(value.toByte())
                )
                session.sendHidReport(
                    707406381,
                    byteArrayOf(0)
                )
            }
        }
    }
}
