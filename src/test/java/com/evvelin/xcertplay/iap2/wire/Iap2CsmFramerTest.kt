/*
 * Feeds Iap2CsmFramer an encoded frame in two pieces through appendControl. nextFrame yields
 * nothing until the second piece arrives, then the whole frame. It then appends DETECT through
 * append and checks that takeDetect finds it, leaving link empty.
 */
package com.evvelin.xcertplay.iap2.wire

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class Iap2CsmFramerTest {
    @Test
    fun controlMessageSplitAcrossPacketsComesOutWholeOnceItsLastPieceArrives() {
        val encoded = Iap2Frame(0x4300, byteArrayOf(0, 5, 0, 0, 1)).encodedFrame()
        val framer = Iap2CsmFramer()
        // The first 7 of the frame's 11 bytes stop inside the payload.
        framer.appendControl(encoded.copyOfRange(0, 7))
        assertNull(framer.nextFrame())
        framer.appendControl(encoded.copyOfRange(7, encoded.size))
        val frame = framer.nextFrame()!!
        assertEquals(0x4300, frame.messageId)
        assertArrayEquals(byteArrayOf(0, 5, 0, 0, 1), frame.payload)
        framer.append(Iap2CsmFramer.DETECT)
        assertTrue(framer.takeDetect())
        assertEquals(0, framer.link.size)
    }
}
