package com.evvelin.xcertplay.airplay

/**
 * One state of the rotary knob as the knob HID device reports it: the three buttons, the nudge
 * directions [x] and [y] (-1, 0 or 1) and the [wheel] turn in detents (negative = counter-clockwise).
 * The default state is the release: nothing pressed, nothing turned.
 */
data class AirPlayKnobState(
    val select: Boolean = false,
    val home: Boolean = false,
    val back: Boolean = false,
    val x: Int = 0,
    val y: Int = 0,
    val wheel: Int = 0,
) {
    /**
     * The 4-byte input report of [AirPlayHid.KNOB]: a button byte (bit 0 select, bit 1 home, bit 2
     * back), then x, y and wheel as signed bytes.
     */
    fun report(): ByteArray {
        var buttons = 0
        if (select) buttons = buttons or 1
        if (home) buttons = buttons or 2
        if (back) buttons = buttons or 4
        return byteArrayOf(buttons.toByte(), x.toByte(), y.toByte(), wheel.toByte())
    }
}
