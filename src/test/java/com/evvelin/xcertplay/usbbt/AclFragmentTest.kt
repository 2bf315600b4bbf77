package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class AclFragmentTest {
    @Test
    fun l2capFrameIsCutIntoAclPacketsThatReassembleIntoTheFrame() {
        // A 60-byte L2CAP frame (4-byte header, 56 payload bytes) on handle 0x02A, 27-byte ACL buffers.
        val frame = HciCommands.le16(56) + HciCommands.le16(0x0040) + ByteArray(56) { it.toByte() }
        val packets = fragment(0x02A, frame, 27)
        assertEquals(listOf(27, 27, 6), packets.map { u16(2, it) })
        // The first packet starts the frame (boundary 0b10), the others continue it (0b01).
        assertEquals(listOf(0x202A, 0x102A, 0x102A), packets.map { u16(0, it) })
        val reassembler = L2capReassembler(0)
        val frames = packets.mapNotNull {
            reassembler.accept(HciAcl.Packet(u16(0, it) and 0xFFF, it.copyOfRange(4, it.size), u16(0, it) ushr 12))
        }
        assertEquals(1, frames.size)
        assertArrayEquals(frame, frames[0])
    }
}
