/*
 * Plays the phone against an Iap2Session over two in-memory queues, one for each direction, while
 * a reader thread calls recv. The session sends DETECT, which the test echoes, then sends its SYN.
 * The test answers with a SYN+ACK that returns the SYN's payload and expects an ACK back. The test
 * then delivers one control frame twice, first with a corrupted payload checksum. The first recv,
 * with its 1.5 s timeout, must return null, and the second must return the frame.
 */
package com.evvelin.xcertplay.iap2.session

import com.evvelin.xcertplay.iap2.wire.Iap2CsmFramer
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The iAP2 link layer: packet layout, both checksums, and a packet whose payload checksum fails. */
class Iap2SessionLinkTest {
    private val toCar = LinkedBlockingQueue<ByteArray>()
    private val toPhone = LinkedBlockingQueue<ByteArray>()
    /**
     * The car side of the link. send copies each buffer into toPhone, so later changes by the
     * session cannot alter what the test reads. recv ignores the requested length and hands over
     * one whole queued packet, or null after the timeout.
     */
    private val car = object : BlockingDuplexByteStream {
        override fun send(data: ByteArray) = toPhone.put(data.copyOf())
        override fun recv(length: Int, timeoutMs: Long): ByteArray? = toCar.poll(timeoutMs, TimeUnit.MILLISECONDS)
        override fun close() {}
    }

    /** The phone's checksum rule: the covered bytes and their checksum sum to 0 modulo 256. */
    private fun sumsToZero(bytes: ByteArray, from: Int, to: Int) = bytes.copyOfRange(from, to).sumOf { it.toInt() and 0xFF } % 256 == 0

    /**
     * Builds one link packet the way the phone sends it. The 9-byte header holds FF 5A, a 16-bit
     * total length, control, sequence, ack, session and a header checksum. A non-empty payload
     * follows with its own checksum byte. badPayloadSum adds 1 to that checksum, so the payload no
     * longer sums to 0 modulo 256.
     */
    private fun packet(control: Int, sequence: Int, ack: Int, session: Int, payload: ByteArray, badPayloadSum: Boolean = false): ByteArray {
        // For example, a 10-byte payload gives 9 + 10 + 1 = 20. An empty payload gives 9, with no
        // checksum byte.
        val length = 9 + if (payload.isEmpty()) 0 else payload.size + 1
        val out = byteArrayOf(-1, 0x5A, (length ushr 8).toByte(), length.toByte(), control.toByte(), sequence.toByte(), ack.toByte(), session.toByte(), 0)
        // The header checksum is the negated sum of the first 8 bytes, so all 9 bytes sum to 0
        // modulo 256.
        out[8] = (-out.copyOf(8).sumOf { it.toInt() and 0xFF }).toByte()
        if (payload.isEmpty()) return out
        val sum = (-payload.sumOf { it.toInt() and 0xFF } + if (badPayloadSum) 1 else 0).toByte()
        return out + payload + sum
    }

    @Test
    fun packetsCarryBothChecksumsAndOneWithABadPayloadChecksumIsDroppedForTheResend() {
        val session = Iap2Session(car)
        var received: Iap2Frame? = null
        var dropped: Iap2Frame? = null
        // recv runs on its own thread, so this thread can answer the link packets while it waits.
        val reader = thread {
            // This timeout must run out while only the corrupted packet has arrived, so the call
            // returns null.
            dropped = session.recv(1_500L)
            received = session.recv(5_000L)
        }
        assertArrayEquals(Iap2CsmFramer.DETECT, toPhone.poll(5, TimeUnit.SECONDS))
        toCar.put(Iap2CsmFramer.DETECT)

        // The car's SYN: FF 5A, its whole length, SYN, its sequence, header checksum, payload, payload checksum.
        val syn = toPhone.poll(5, TimeUnit.SECONDS)!!
        // Bytes 0 to 8 and bytes 9 to the end must each pass the phone's checksum rule below.
        assertEquals(listOf(0xFF, 0x5A), listOf(syn[0].toInt() and 0xFF, syn[1].toInt() and 0xFF))
        // The length field counts the whole packet, header included.
        assertEquals(syn.size, ((syn[2].toInt() and 0xFF) shl 8) or (syn[3].toInt() and 0xFF))
        assertEquals(Iap2CsmFramer.CONTROL_SYN, syn[4].toInt() and 0xFF)
        assertEquals(true, sumsToZero(syn, 0, 9))
        assertEquals(true, sumsToZero(syn, 9, syn.size))
        val carSequence = syn[5].toInt() and 0xFF
        // The reply acks the car's sequence, uses sequence 40 and session 0, and carries the SYN's
        // payload back without its checksum byte.
        toCar.put(packet(Iap2CsmFramer.CONTROL_SYN or Iap2CsmFramer.CONTROL_ACK, 40, carSequence, 0, syn.copyOfRange(9, syn.size - 1)))
        assertEquals(Iap2CsmFramer.CONTROL_ACK, toPhone.poll(5, TimeUnit.SECONDS)!![4].toInt() and 0xFF)

        // A control frame with id 0x4300 and one 5-byte parameter, sent on session 1 with sequence
        // 41.
        val frame = Iap2Frame(0x4300, byteArrayOf(0, 5, 0, 0, 1)).encodedFrame()
        toCar.put(packet(Iap2CsmFramer.CONTROL_ACK, 41, carSequence, 1, frame, badPayloadSum = true))
        // While the reader waits in its second recv, only the first result can be checked.
        reader.join(3_000L)
        assertNull(dropped)
        // The resend keeps sequence 41 and carries a correct checksum.
        toCar.put(packet(Iap2CsmFramer.CONTROL_ACK, 41, carSequence, 1, frame))
        reader.join(5_000L)
        assertEquals(0x4300, received?.messageId)
        // Its acknowledgement names the packet that arrived whole.
        val ack = generateSequence { toPhone.poll(1, TimeUnit.SECONDS) }.first { it[4].toInt() and 0xFF == Iap2CsmFramer.CONTROL_ACK }
        // Byte 6 is the ack field in the header layout used by packet.
        assertEquals(41, ack[6].toInt() and 0xFF)
    }
}
