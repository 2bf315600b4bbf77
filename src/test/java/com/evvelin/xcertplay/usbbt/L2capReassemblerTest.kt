package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertArrayEquals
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
}
