package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class L2capReassemblerTest {
    @Test
    fun continuationFragmentsCompleteTheFrameOfTheirHandle() {
        val reassembler = L2capReassembler(0)
        // L2CAP header: payload length 3 (little endian), CID 0x0040, then 3 payload bytes.
        val frame = byteArrayOf(3, 0, 0x40, 0, 7, 8, 9)
        assertNull(reassembler.accept(HciAcl.Packet(1, frame.copyOfRange(0, 5), 2)))
        // A continuation on another handle has no start and is dropped.
        assertNull(reassembler.accept(HciAcl.Packet(2, byteArrayOf(1), 1)))
        assertArrayEquals(frame, reassembler.accept(HciAcl.Packet(1, frame.copyOfRange(5, 7), 1)))
        assertNull(reassembler.partial[1])
    }

    @Test
    fun outgoingFramesAreCutToTheControllersAclSizeAndJoinAgain() {
        // L2CAP frame of 10 bytes: 6 payload bytes on CID 0x0041.
        val frame = byteArrayOf(6, 0, 0x41, 0, 1, 2, 3, 4, 5, 6)
        val pieces = fragment(0x00B, frame, 4)
        // Handle and flags (first: 0x2000, continuing: 0x1000), length, at most 4 data bytes.
        assertEquals(listOf(0x200B, 0x100B, 0x100B), pieces.map { (it[0].toInt() and 0xFF) or ((it[1].toInt() and 0xFF) shl 8) })
        assertEquals(listOf(4, 4, 2), pieces.map { it[2].toInt() })
        val reassembler = L2capReassembler(0)
        val rebuilt = pieces.map { reassembler.accept(HciAcl.Packet(0x00B, it.copyOfRange(4, it.size), (it[1].toInt() shr 4) and 3)) }
        assertEquals(listOf(null, null), rebuilt.take(2))
        assertArrayEquals(frame, rebuilt.last())
    }
}
