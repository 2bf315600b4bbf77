/*
 * Drives RfcommSession as the answering side. It must accept the peer's SABM on DLCI 0 before any
 * DLC, open only the channels it serves, and answer a parameter negotiation with the agreed
 * values. Replies are collected in an output list instead of being sent.
 */
package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class RfcommSessionTest {
    /**
     * A SABM command with P/F set, no credit and no information bytes.
     */
    private fun sabm(dlci: Int) = RfcommFrames.Frame(dlci, true, RfcommFrames.SABM, true, null, byteArrayOf())

    @Test
    fun peerOpensSessionThenOnlyServedChannels() {
        // Only server channel 1 is served.
        val session = RfcommSession(false, setOf(1), { 672 }, {}, {}, {})
        val out = ArrayList<ByteArray>()
        session.onControlFrame(sabm(0), out)
        // UA on DLCI 0 with C/R and P/F: the well-known 03 73 01 D7 frame.
        assertArrayEquals(byteArrayOf(0x03, 0x73, 0x01, 0xD7.toByte()), out.single())

        out.clear()
        val opened = ArrayList<RfcommDlc>()
        // DLCI 2 is server channel 1 shifted left by one; the reply address 0x0B is DLCI 2 << 2
        // with C/R and EA set.
        session.onDlcFrame(sabm(2), out, opened) // server channel 1
        assertEquals(2, opened.single().dlci)
        assertArrayEquals(byteArrayOf(0x0B, 0x73, 0x01), out.single().copyOf(3))

        out.clear()
        session.onDlcFrame(sabm(4), out, opened) // server channel 2 is not served: DM
        // 0x1F in the control byte is DM with P/F set, and no DLC is added to opened.
        assertEquals(0x1F, out.single()[1].toInt())
        assertEquals(1, opened.size)
    }

    @Test
    fun peersParameterNegotiationIsAnsweredWithTheAgreedValues() {
        val session = RfcommSession(false, setOf(1), { 672 }, {}, {}, {})
        val out = ArrayList<ByteArray>()
        session.onControlFrame(sabm(0), out)
        out.clear()
        // The peer offers credit-based flow (0xF0), a 256-byte frame and 7 credits for DLCI 2.
        val offer = byteArrayOf(2, 0xF0.toByte(), 0, 0, 0, 1, 0, 7)
        session.onControlFrame(RfcommFrames.Frame(0, true, RfcommFrames.UIH, false, null, RfcommFrames.mcc(0x20, true, offer)), out)
        // The reply keeps the DLCI, frame size and credits, sets the flow byte to 0xE0, and is
        // built as a response with C/R false.
        val answer = byteArrayOf(2, 0xE0.toByte(), 0, 0, 0, 1, 0, 7)
        assertArrayEquals(RfcommFrames.build(0, false, RfcommFrames.UIH, false, RfcommFrames.mcc(0x20, false, answer)), out.single())
    }
}
