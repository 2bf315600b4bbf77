package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class RfcommFramesTest {
    @Test
    fun sabmOnControlChannelAndUihWithCredit() {
        // SABM on DLCI 0 with C/R and P/F: the well-known 03 3F 01 1C frame.
        assertArrayEquals(
            byteArrayOf(0x03, 0x3F, 0x01, 0x1C),
            RfcommFrames.build(0, RfcommFrames.SABM, null, true, true),
        )
        val uih = RfcommFrames.build(2, RfcommFrames.UIH, 5, true, false, byteArrayOf(0x41))
        // Address 0x0B, control UIH with P/F (credit present), length 1, credit 5, data, FCS over 2 bytes.
        assertArrayEquals(
            byteArrayOf(0x0B, 0xFF.toByte(), 0x03, 0x05, 0x41, RfcommFrames.fcs(2, byteArrayOf(0x0B, 0xFF.toByte())).toByte()),
            uih,
        )
    }
}
