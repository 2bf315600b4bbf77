package com.evvelin.xcertplay.iap2.session

import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.iap2.wire.Iap2CsmFramer
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException
import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import com.evvelin.xcertplay.transport.UsbBluetoothHci
import java.io.Closeable
import java.io.IOException

/**
 * One iAP2 link to the phone over [stream] (the iPhone's USB iAP2 interface or a Bluetooth RFCOMM
 * channel), carrying the control session. The link is brought up on first use: the detect
 * exchange, then SYN / SYN+ACK / ACK with this side's link parameters. [send] splits a control
 * message into link packets and waits for each to be acknowledged, retransmitting on the phone's
 * retransmission timeout; [recv] returns the next whole control message. Both run on the control
 * thread; [close] may come from any thread.
 */
class Iap2Session(
    private val stream: BlockingDuplexByteStream,
    private val onLog: (String) -> Unit = {},
) : Closeable {

    /** Whether the link still runs. [stateLock] is held while [closed] and [terminalFailure] change. */
    class Channel {
        @JvmField
        val stateLock = Any()

        @Volatile
        var closed = false
            internal set

        /** Why the link ended, when it ended by a failure rather than a close. */
        @Volatile
        var terminalFailure: Throwable? = null
            internal set
    }

    val channel = Channel()

    private val framer = Iap2CsmFramer()
    private val frames = ArrayDeque<Iap2Frame>()
    private val ioLock = Any()
    private var synced = false
    private var lastSent = (System.nanoTime() and 0xFF).toInt()
    private var lastReceived: Int? = null
    private var lastAcked = lastSent
    private var controlSessionId = CONTROL_SESSION_ID
    private var peerMaxPacketLength = LOCAL_MAX_PACKET_LENGTH
    private var retransmitMillis = LOCAL_RETRANSMIT_MILLIS.toLong()
    private var maxRetransmissions = LOCAL_MAX_RETRANSMISSIONS

    /** Sends [frame] on the control session; throws when the link fails or [timeoutMillis] runs out. */
    @Throws(IOException::class)
    fun send(frame: Iap2Frame, timeoutMillis: Long) {
        val deadline = deadlineOf(timeoutMillis)
        synchronized(ioLock) {
            ensureSynced(deadline)
            // Each link packet's payload is at most the phone's largest packet less header and checksum.
            val chunkSize = (peerMaxPacketLength - Iap2CsmFramer.HEADER_LENGTH - 1).coerceIn(1, 65525)
            for (chunk in ObjectsCompat.splitForLink(frame, chunkSize)) {
                sendReliably(chunk, deadline)
            }
        }
    }

    /**
     * The next control message, or null when none arrived within [timeoutMillis] or the link has
     * ended (then [channel] says so).
     */
    @Throws(IOException::class)
    fun recv(timeoutMillis: Long): Iap2Frame? {
        val deadline = deadlineOf(timeoutMillis)
        synchronized(ioLock) {
            if (isEnded()) return frames.removeFirstOrNull()
            try {
                ensureSynced(deadline)
                while (frames.isEmpty()) {
                    val left = remaining(deadline)
                    if (left <= 0L || !pump(left)) break
                }
            } catch (error: IOException) {
                // A link that has ended gives null; the caller reads why from [channel].
                if (!isEnded()) throw error
            }
            return frames.removeFirstOrNull()
        }
    }

    override fun close() {
        synchronized(channel.stateLock) {
            if (channel.closed) return
            channel.closed = true
        }
        try {
            stream.close()
        } catch (_: IOException) {
        }
    }

    /** Whether the link has ended: closed, or failed for good ([channel] says why). */
    fun isEnded(): Boolean = synchronized(channel.stateLock) {
        channel.closed || channel.terminalFailure != null
    }

    private fun fail(error: IOException): IOException {
        synchronized(channel.stateLock) {
            if (channel.terminalFailure == null) channel.terminalFailure = error
        }
        onLog("iap2 link failed: ${error.message}")
        try {
            stream.close()
        } catch (_: IOException) {
        }
        return error
    }

    private fun checkOpen() {
        synchronized(channel.stateLock) {
            if (channel.closed) throw IOException("iAP2 session is closed")
            channel.terminalFailure?.let { throw IOException("iAP2 link failed: ${it.message}", it) }
        }
    }

    private fun ensureSynced(deadline: Long) {
        checkOpen()
        if (synced) return
        // Detect: the phone echoes the sequence once it is ready for iAP2; resent every second.
        var detected = false
        while (!detected) {
            val left = remaining(deadline)
            if (left <= 0L) throw IOException("iAP2 detect timed out")
            write(Iap2CsmFramer.DETECT)
            val until = System.nanoTime() + minOf(left, 1_000L) * 1_000_000L
            while (!detected) {
                val wait = (until - System.nanoTime()) / 1_000_000L
                if (wait <= 0L) break
                if (!read(wait)) continue
                detected = framer.takeDetect()
            }
        }
        onLog("iap2 detect answered")
        // SYN with this side's link parameters and the one control session.
        val syn = byteArrayOf(
            1, LOCAL_MAX_OUTSTANDING.toByte(),
            (LOCAL_MAX_PACKET_LENGTH ushr 8).toByte(), LOCAL_MAX_PACKET_LENGTH.toByte(),
            (LOCAL_RETRANSMIT_MILLIS ushr 8).toByte(), LOCAL_RETRANSMIT_MILLIS.toByte(),
            (LOCAL_CUMULATIVE_ACK_MILLIS ushr 8).toByte(), LOCAL_CUMULATIVE_ACK_MILLIS.toByte(),
            LOCAL_MAX_RETRANSMISSIONS.toByte(), LOCAL_MAX_CUMULATIVE_ACKS.toByte(),
            CONTROL_SESSION_ID.toByte(), 0, 1,
        )
        while (true) {
            val left = remaining(deadline)
            if (left <= 0L) throw IOException("iAP2 link synchronisation timed out")
            write(linkPacket(Iap2CsmFramer.CONTROL_SYN, lastSent, 0, 0, syn))
            val until = System.nanoTime() + minOf(left, retransmitMillis) * 1_000_000L
            while (true) {
                val packet = nextPacket(until) ?: break
                if (packet.has(Iap2CsmFramer.CONTROL_SYN) && packet.has(Iap2CsmFramer.CONTROL_ACK) &&
                    packet.acknowledgement == lastSent
                ) {
                    adoptPeerParameters(packet.payload)
                    lastReceived = packet.sequence
                    lastAcked = lastSent
                    write(linkPacket(Iap2CsmFramer.CONTROL_ACK, lastSent, packet.sequence, 0, ByteArray(0)))
                    synced = true
                    onLog("iap2 link synchronised maxPacket=$peerMaxPacketLength retransmitMs=$retransmitMillis")
                    return
                }
            }
        }
    }

    private fun adoptPeerParameters(payload: ByteArray) {
        if (payload.size < 10) return
        peerMaxPacketLength = ((payload[2].toInt() and 0xFF) shl 8) or (payload[3].toInt() and 0xFF)
        retransmitMillis = (((payload[4].toInt() and 0xFF) shl 8) or (payload[5].toInt() and 0xFF)).toLong().coerceAtLeast(50L)
        maxRetransmissions = (payload[8].toInt() and 0xFF).coerceAtLeast(1)
        // Sessions follow in threes (id, type, version); type 0 is the control session.
        var offset = 10
        while (offset + 3 <= payload.size) {
            if (payload[offset + 1].toInt() == 0) controlSessionId = payload[offset].toInt() and 0xFF
            offset += 3
        }
        if (peerMaxPacketLength < Iap2CsmFramer.HEADER_LENGTH + 2) peerMaxPacketLength = LOCAL_MAX_PACKET_LENGTH
    }

    private fun sendReliably(chunk: ByteArray, deadline: Long) {
        val sequence = (lastSent + 1) and 0xFF
        lastSent = sequence
        val packet = linkPacket(Iap2CsmFramer.CONTROL_ACK, sequence, lastReceived ?: 0, controlSessionId, chunk)
        var attempts = 0
        while (true) {
            if (remaining(deadline) <= 0L) throw fail(IOException("iAP2 send timed out waiting for acknowledgement"))
            if (attempts > maxRetransmissions) {
                throw fail(IOException("iAP2 packet $sequence not acknowledged after $maxRetransmissions retransmissions"))
            }
            write(packet)
            attempts += 1
            val until = minOf(deadline, System.nanoTime() + retransmitMillis * 1_000_000L)
            while (!acknowledged(sequence)) {
                nextPacket(until) ?: break
            }
            if (acknowledged(sequence)) return
        }
    }

    // Acknowledged once the phone's acknowledgement number has reached [sequence].
    private fun acknowledged(sequence: Int): Boolean =
        UsbBluetoothHci.sequenceDistance(lastAcked, sequence) < 128

    /** Reads until a packet arrives (handled before it is returned) or [until] (nanoTime) passes. */
    private fun nextPacket(until: Long): Iap2CsmFramer.Packet? {
        while (true) {
            takePacket()?.let {
                handle(it)
                return it
            }
            val wait = (until - System.nanoTime()) / 1_000_000L
            if (wait <= 0L) return null
            read(wait)
        }
    }

    /** Reads and handles what arrives within [waitMillis]; false once the link has ended. */
    private fun pump(waitMillis: Long): Boolean {
        nextPacket(System.nanoTime() + waitMillis * 1_000_000L)
        return !isEnded()
    }

    private fun handle(packet: Iap2CsmFramer.Packet) {
        if (packet.has(Iap2CsmFramer.CONTROL_RST)) {
            throw fail(IOException("iAP2 link reset by the phone"))
        }
        if (packet.has(Iap2CsmFramer.CONTROL_ACK) && !packet.has(Iap2CsmFramer.CONTROL_SYN)) {
            lastAcked = packet.acknowledgement
        }
        if (packet.payload.isEmpty() || packet.has(Iap2CsmFramer.CONTROL_SYN)) return
        val previous = lastReceived
        val distance = UsbBluetoothHci.sequenceDistance(packet.sequence, previous)
        if (previous == null || distance == 1) {
            lastReceived = packet.sequence
            if (packet.sessionId == controlSessionId) {
                framer.appendControl(packet.payload)
                while (true) frames.addLast(framer.nextFrame() ?: break)
            }
        }
        // New packets and repeats alike are acknowledged, so a lost acknowledgement is made good;
        // a packet past a gap is left for the phone to retransmit in order.
        write(linkPacket(Iap2CsmFramer.CONTROL_ACK, lastSent, lastReceived ?: packet.sequence, 0, ByteArray(0)))
    }

    private fun read(waitMillis: Long): Boolean {
        val bytes = try {
            stream.recv(READ_CHUNK, waitMillis)
        } catch (error: IOException) {
            throw fail(error)
        } catch (error: RuntimeException) {
            throw fail(IOException("iAP2 transport read failed: ${error.message}", error))
        } ?: return false
        if (bytes.isEmpty()) {
            throw fail(IOException("iAP2 transport ended"))
        }
        framer.append(bytes)
        return true
    }

    private fun write(bytes: ByteArray) {
        checkOpen()
        try {
            stream.send(bytes)
        } catch (error: IOException) {
            throw fail(error)
        } catch (error: RuntimeException) {
            throw fail(IOException("iAP2 transport write failed: ${error.message}", error))
        }
    }

    /** A link packet with the given header fields; a non-empty payload is followed by its checksum. */
    private fun linkPacket(control: Int, sequence: Int, acknowledgement: Int, sessionId: Int, payload: ByteArray): ByteArray {
        val length = Iap2CsmFramer.HEADER_LENGTH + if (payload.isEmpty()) 0 else payload.size + 1
        require(length <= 0xFFFF) { "iAP2 link packet too long: $length" }
        val out = ByteArray(length)
        out[0] = 0xFF.toByte()
        out[1] = 0x5A
        UsbBluetoothHci.putU16(2, out, length)
        out[4] = control.toByte()
        out[5] = sequence.toByte()
        out[6] = acknowledgement.toByte()
        out[7] = sessionId.toByte()
        out[8] = UsbBluetoothHci.checksum(8, out).toByte()
        if (payload.isNotEmpty()) {
            payload.copyInto(out, Iap2CsmFramer.HEADER_LENGTH)
            out[length - 1] = UsbBluetoothHci.checksum(payload.size, payload).toByte()
        }
        return out
    }

    /**
     * The next whole link packet from the bytes read so far, or null until more arrive. A start
     * that is not 0xFF 0x5A, or a header whose checksum fails, is skipped one byte at a time (a
     * detect sequence is dropped whole); a packet whose payload checksum fails is dropped whole,
     * for the phone to retransmit.
     */
    private fun takePacket(): Iap2CsmFramer.Packet? {
        val link = framer.link
        while (link.size >= 2) {
            val b = link.bytes
            val h = link.head
            if ((b[h].toInt() and 0xFF) != 0xFF || (b[h + 1].toInt() and 0xFF) != 0x5A) {
                if (!framer.takeDetect()) link.discard(1)
                continue
            }
            if (link.size < Iap2CsmFramer.HEADER_LENGTH) return null
            val header = b.copyOfRange(h, h + Iap2CsmFramer.HEADER_LENGTH)
            val length = ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
            val headerOk = UsbBluetoothHci.checksum(8, header) == (header[8].toInt() and 0xFF)
            if (!headerOk || length < Iap2CsmFramer.HEADER_LENGTH || length == Iap2CsmFramer.HEADER_LENGTH + 1) {
                link.discard(1)
                continue
            }
            if (link.size < length) return null
            val whole = link.take(length)
            var payload = ByteArray(0)
            if (length > Iap2CsmFramer.HEADER_LENGTH) {
                payload = whole.copyOfRange(Iap2CsmFramer.HEADER_LENGTH, length - 1)
                if (UsbBluetoothHci.checksum(payload.size, payload) != (whole[length - 1].toInt() and 0xFF)) continue
            }
            return Iap2CsmFramer.Packet(
                header[4].toInt() and 0xFF, header[5].toInt() and 0xFF, header[6].toInt() and 0xFF,
                header[7].toInt() and 0xFF, payload,
            )
        }
        return null
    }

    private fun deadlineOf(timeoutMillis: Long): Long {
        val now = System.nanoTime()
        val nanos = timeoutMillis.coerceAtLeast(0L).coerceAtMost(Long.MAX_VALUE / 1_000_000L) * 1_000_000L
        return if (Long.MAX_VALUE - now < nanos) Long.MAX_VALUE else now + nanos
    }

    private fun remaining(deadline: Long): Long = UsbBluetoothHci.remainingMillis(deadline)

    private companion object {
        const val CONTROL_SESSION_ID = 1
        const val LOCAL_MAX_OUTSTANDING = 1
        const val LOCAL_MAX_PACKET_LENGTH = 4096
        const val LOCAL_RETRANSMIT_MILLIS = 1000
        const val LOCAL_CUMULATIVE_ACK_MILLIS = 25
        const val LOCAL_MAX_RETRANSMISSIONS = 30
        const val LOCAL_MAX_CUMULATIVE_ACKS = 1
        const val READ_CHUNK = 4096
    }
}
