/*
 * Checks that SdpRequestHandler cuts a long Service Search Attribute Response into MTU-sized
 * pieces chained by continuation states. The pieces must join into the full attribute list. A
 * state the handler never issued must be answered with an error. The record holds a service class
 * list, a protocol descriptor list and a service name.
 */
package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.ByteArrayOutputStream

/** The SDP server (SdpRequestHandler over WNafUtil3) cuts a long answer by continuation states. */
class SdpContinuationTest {
    private val record = SdpRecord(
        mapOf(
            1 to DataElement.Sequence(DataElement.Uuid(UsbBtIdentity.IAP2_ACCESSORY_UUID, 16)),
            4 to DataElement.Sequence(DataElement.Sequence(DataElement.Uuid(UsbBtIdentity.IAP2_ACCESSORY_UUID, 16)), DataElement.UInt(1, 1L)),
            0x0100 to DataElement.Text("Wireless iAPv2".toByteArray(Charsets.UTF_8)),
        ),
    )
    /**
     * The handler serves this single record.
     */
    private val handler = SdpRequestHandler(SdpL2capService(arrayListOf(record)))

    /**
     * Big-endian 16-bit read, the byte order SDP uses.
     */
    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    @Test
    fun answerComesInPiecesThatJoinIntoTheRecordsAndForeignStatesAreRefused() {
        val joined = ByteArrayOutputStream()
        var continuation = byteArrayOf()
        var replies = 0
        // Each pass resends the request with the last state, starting with none; an empty state
        // ends the loop.
        do {
            val reply = handler.answer(searchAttributeRequest(7, UsbBtIdentity.IAP2_ACCESSORY_UUID, continuation), 48)!!
            replies++
            // Service Search Attribute Response for transaction 7, within the 48-byte MTU.
            assertEquals(0x07, reply[0].toInt())
            assertEquals(7, u16(reply, 1))
            assertEquals(true, reply.size <= 48)
            // Bytes 5..6 give the attribute byte count and bytes 7 onward the fragment, followed
            // by one length byte and that many state bytes.
            val count = u16(reply, 5)
            joined.write(reply, 7, count)
            continuation = reply.copyOfRange(8 + count, 8 + count + reply[7 + count])
        } while (continuation.isNotEmpty())
        // More than one reply shows that the answer was cut.
        assertEquals(true, replies > 1)
        // The joined fragments equal one outer sequence wrapping the record's full attribute list.
        assertArrayEquals(DataElement.Sequence(listOf(record.attributeList(listOf(0..0xFFFF)))).encode(), joined.toByteArray())

        // A continuation state this server did not issue: Error Response, invalid continuation state (5).
        val forged = handler.answer(searchAttributeRequest(8, UsbBtIdentity.IAP2_ACCESSORY_UUID, byteArrayOf(0x7F, 0x00)), 48)!!
        assertEquals(0x01, forged[0].toInt())
        // Error code 5 sits in bytes 5..6, right after the parameter length.
        assertEquals(5, u16(forged, 5))
    }
}
