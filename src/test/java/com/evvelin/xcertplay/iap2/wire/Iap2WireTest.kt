/*
 * Checks the iAP2 wire encodings. Parameter lists are written as length, id and payload, all
 * big-endian, with the length counting its own 4 header bytes. It also covers reading an unsigned
 * 64-bit value, the frame layout, and the receive buffer's take and compaction.
 */
package com.evvelin.xcertplay.iap2.wire

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class Iap2WireTest {
    @Test
    fun parameterListEncodesLengthIdAndPayloadBigEndian() {
        val list = Iap2ParameterList(listOf(Iap2Parameter(0x0001, byteArrayOf(7, 8)), Iap2Parameter(0x1234, ByteArray(0))))
        // The first entry's length is 6, made of 4 header bytes plus 2 payload bytes. The empty
        // entry is only its 4-byte header.
        val expected = byteArrayOf(0, 6, 0, 1, 7, 8, 0, 4, 0x12, 0x34)
        assertArrayEquals(expected, list.encode())
        // The top byte FF lands in the Long's sign bit, and the low bytes 01 02 give 0x0102.
        assertEquals(0xFFL.shl(56) or 0x0102L, Iap2WireCodec.readU64(byteArrayOf(-1, 0, 0, 0, 0, 0, 1, 2)))
    }

    @Test
    fun parseReadsBackWhatEncodeWritesAndRefusesAnEntryPastTheEnd() {
        val list = Iap2ParameterList(listOf(Iap2Parameter(0x0001, byteArrayOf(7, 8)), Iap2Parameter(0x1234, ByteArray(0))))
        assertEquals(list, Iap2ParameterList.parse(list.encode()))
        // The entry claims 9 bytes, but only 5 are present.
        assertThrows(Iap2ProtocolException::class.java) { Iap2ParameterList.parse(byteArrayOf(0, 9, 0, 1, 7)) }
    }

    @Test
    fun frameStartsWith4040AndItsWholeLengthThenTheMessageId() {
        val payload = Iap2ParameterList(listOf(Iap2Parameter(0, byteArrayOf(1)))).encode()
        val encoded = Iap2Frame(0x4E0D, payload).encodedFrame()
        // The frame is 0x40 0x40, then the total length 11 (6 header bytes plus the 5-byte
        // payload), then the id 0x4E0D.
        assertArrayEquals(byteArrayOf(0x40, 0x40, 0, 11, 0x4E, 0x0D, 0, 5, 0, 0, 1), encoded)
    }

    @Test
    fun receiveBufferTakesInOrderAndCompactsFreedSpace() {
        val buffer = Iap2CsmFramer.ReceiveBuffer(0)
        byteArrayOf(1, 2, 3, 4, 5).copyInto(buffer.bytes)
        buffer.tail = 5
        assertArrayEquals(byteArrayOf(1, 2), buffer.take(2))
        // After 2 of 5 bytes are taken, the free space is 65535 minus the 3 bytes still held, so
        // the freed space before head counts as available.
        assertEquals(65535 - 3, buffer.remainingCapacity())
        assertArrayEquals(byteArrayOf(3, 4, 5), buffer.take(3))
        // Emptying the buffer moves head and tail back to 0.
        assertEquals(0, buffer.head)
        assertEquals(0, buffer.tail)
    }
}
