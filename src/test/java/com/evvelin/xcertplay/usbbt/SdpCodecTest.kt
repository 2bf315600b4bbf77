/*
 * Checks SDP data element encoding on a one-attribute record and the byte layout of a Service
 * Search Attribute Request. It also checks that a sequence longer than its bytes is refused.
 */
package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.UUID

class SdpCodecTest {
    /**
     * The Bluetooth base UUID with 0x0003 in its short-form field.
     */
    private val rfcomm = UUID(0x0000000300001000L, -0x7fffff7fa064cb05L)

    @Test
    fun recordRoundTripsAndShortUuidsWidenOntoTheBaseUuid() {
        // Attribute 4 holds a sequence with one protocol entry: the UUID at 2 bytes, then uint8
        // channel 3.
        val record = SdpRecord(
            mapOf(4 to DataElement.Sequence(DataElement.Sequence(DataElement.Uuid(rfcomm, 2), DataElement.UInt(1, 3L)))),
        )
        val list = record.attributeList(listOf(0..0xFFFF))
        val bytes = list.encode()
        // 0x35 = sequence with a one-byte length; the UUID16 0x0003 is followed by uint8 channel 3.
        assertEquals(0x35, bytes[0].toInt() and 0xFF)
        val hex = bytes.joinToString("") { "%02x".format(it) }
        assertEquals(true, hex.contains("1900030803"))
        // decode returns the element and the offset after it; an offset equal to the size means
        // nothing trailed.
        val (decoded, next) = DataElement.decode(bytes, 0)
        assertEquals(list, decoded)
        assertEquals(bytes.size, next)
        // The 2-byte UUID decodes back to its full 128-bit value.
        assertEquals(listOf(rfcomm), decoded.uuids())
    }

    @Test
    fun searchAttributeRequestCarriesPatternRangeAndContinuation() {
        // Transaction 2, the UUID pattern, and a continuation state of one byte, 9.
        val pdu = searchAttributeRequest(2, rfcomm, byteArrayOf(9))
        assertEquals(0x06, pdu[0].toInt())
        // pdu[1..2] is the big-endian transaction id, and pdu[3..4] is the parameter length,
        // counting everything after byte 4.
        assertEquals(2, pdu[2].toInt())
        assertEquals(pdu.size - 5, ((pdu[3].toInt() and 0xFF) shl 8) or (pdu[4].toInt() and 0xFF))
        val (pattern, afterPattern) = DataElement.decode(pdu, 5)
        assertEquals(listOf(rfcomm), pattern.uuids())
        // The 2 skipped bytes hold the maximum attribute byte count, and the id list asks for the
        // whole range as one uint32, 0x0000FFFF.
        val (ids, afterIds) = DataElement.decode(pdu, afterPattern + 2)
        assertEquals(DataElement.Sequence(DataElement.UInt(4, 0xFFFFL)), ids)
        // The continuation is a length byte of 1 followed by its one byte.
        assertArrayEquals(byteArrayOf(1, 9), pdu.copyOfRange(afterIds, pdu.size))
    }

    @Test(expected = Sdp.Malformed::class)
    fun truncatedSequenceIsMalformed() {
        // The length byte 5 promises 5 bytes, but only 2 follow.
        DataElement.decode(byteArrayOf(0x35, 0x05, 0x09, 0x00), 0)
    }
}
