/*
 * Runs the host side of the iPhone's usbmux link over one bulk OUT and one bulk IN endpoint. start
 * launches a daemon reader thread and then trades VERSION packets with it through versionReply, so
 * it must finish before any connect. Each connect registers a MuxConnection under a free local
 * port, sends SYN and waits for the reader to deliver the phone's SYN|ACK. The reader reassembles
 * mux packets, updates rxSeq and routes TCP segments by port to their connection, whose lock,
 * queue and counters it shares with callers of send and recv. Every outgoing packet goes through
 * sendPacket under writeLock, which also numbers version 2 packets.
 */
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.util.Log
import androidx.tracing.TraceApi18Impl
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The host side of the iPhone's usbmux interface (class 0xFF/0xFE/2): a version exchange, then
 * TCP-like connections to ports on the phone (lockdown on 62078 and the services it starts),
 * multiplexed over one bulk OUT and one bulk IN endpoint.
 *
 * Every mux packet starts with protocol and total length (32-bit big-endian); from protocol
 * version 2 on, the magic 0xFEEDFACE and the 16-bit send and receive sequence numbers follow.
 * A TCP packet then carries a 20-byte TCP header and its payload.
 */
class Iap2UsbMuxHost(
    private val connection: UsbDeviceConnection,
    private val out: UsbEndpoint,
    private val input: UsbEndpoint,
) : Closeable {
    /**
     * Set by the first close or when the reader ends; connect refuses afterwards and readLoop
     * stops on it.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Serializes sendPacket, keeping txSeq and the bytes on the wire in one order, and the choice
     * of source port in connect.
     */
    private val writeLock = Any()
    /**
     * Keyed by local source port, which the phone sends back as the destination port of its
     * segments.
     */
    private val connections = ConcurrentHashMap<Int, MuxConnection>()
    private val versionReply = LinkedBlockingQueue<UsbMuxFrame>()
    private var reader: Thread? = null

    /**
     * Stays 1 until the phone answers with major 2; it picks the header size for sending and for
     * parsing, and the reader thread reads it.
     */
    @Volatile
    private var version = 1
    /**
     * 16-bit counter changed only under writeLock; it wraps from 0xFFFF to 0.
     */
    private var txSeq = 0
    /**
     * Written by the reader thread; 0xFFFF until a version 2 packet has come in.
     */
    @Volatile
    private var rxSeq = 0xFFFF
    private var nextSourcePort = 1

    /** Starts the reader and runs the version exchange; call once before [connect]. */
    fun start(timeoutMillis: Long) {
        // A second call fails with IllegalStateException.
        check(reader == null) { "usbmux host already started" }
        reader = Thread({ readLoop() }, "usbmux-reader").apply {
            isDaemon = true
            start()
        }
        // VERSION request: major 2, minor 0, padding; always sent with the version 1 header.
        val payload = ByteArray(12)
        UsbBluetoothHci.putU32(0, payload, 2)
        sendPacket(PROTO_VERSION, payload)
        // A timeout of 0 or less still waits one millisecond.
        val reply = versionReply.poll(timeoutMillis.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            ?: throw IphoneUsbException.Protocol("usbmux version exchange timed out", 3)
        if (reply.payload.size < 8) throw IphoneUsbException.Protocol("usbmux version reply is too short")
        val major = UsbBluetoothHci.readU32(0, reply.payload)
        if (major != 1 && major != 2) throw IphoneUsbException.Protocol("usbmux version $major is not supported")
        if (major == 2) {
            // From here on every packet, the SETUP below included, gets the 16-byte header.
            version = 2
            // SETUP tells the phone that the host is ready for the version 2 framing.
            sendPacket(PROTO_SETUP, byteArrayOf(0x07))
        }
        Log.i(TAG, "usbmux version $major.${UsbBluetoothHci.readU32(4, reply.payload)}")
    }

    /** Opens a connection to [port] on the phone, waiting at most [timeoutMillis] for its answer. */
    fun connect(port: Int, timeoutMillis: Long): BlockingDuplexByteStream {
        if (closed.get()) throw IphoneUsbException.Protocol("usbmux host is closed", 0)
        require(port in 1..65535) { "port must be 1..65535" }
        val mux = synchronized(writeLock) {
            var sourcePort = nextSourcePort
            // Skips ports in use and wraps 65535 to 1, since 65535 % 65535 + 1 = 1.
            while (connections.containsKey(sourcePort)) sourcePort = sourcePort % 65535 + 1
            nextSourcePort = sourcePort % 65535 + 1
            // Registered before the SYN goes out, so the reader can route the phone's answer.
            MuxConnection(sourcePort, port).also { connections[sourcePort] = it }
        }
        mux.sendTcp(TH_SYN, ByteArray(0))
        // False on timeout or on a reset; refused tells the two apart.
        if (!mux.awaitOpen(timeoutMillis)) {
            connections.remove(mux.sourcePort)
            if (mux.refused) throw IphoneUsbException.Protocol("iPhone refused a connection to port $port")
            throw IphoneUsbException.Protocol("Connection to iPhone port $port timed out", 3)
        }
        return mux
    }

    override fun close() {
        // Only the first call acts; as closed is already true, the connections closed here send no
        // reset.
        if (!closed.compareAndSet(false, true)) return
        for (mux in connections.values) mux.closeQuietly()
        connections.clear()
        // The reader also notices closed within READ_POLL_MILLIS and exits.
        reader?.interrupt()
    }

    private fun sendPacket(protocol: Int, payload: ByteArray) {
        synchronized(writeLock) {
            val headerSize = if (version >= 2) 16 else 8
            val packet = ByteArray(headerSize + payload.size)
            UsbBluetoothHci.putU32(0, packet, protocol)
            // The length counts the header: a version 2 TCP packet with 100 data bytes is 16 + 20
            // + 100 = 136.
            UsbBluetoothHci.putU32(4, packet, packet.size)
            if (version >= 2) {
                UsbBluetoothHci.putU32(8, packet, MAGIC)
                UsbBluetoothHci.putU16(12, packet, txSeq)
                UsbBluetoothHci.putU16(14, packet, rxSeq)
                txSeq = (txSeq + 1) and 0xFFFF
            }
            payload.copyInto(packet, headerSize)
            if (TraceApi18Impl.bulkWriteAll(connection, out, packet, WRITE_TIMEOUT_MILLIS) != packet.size) {
                throw IphoneUsbException.Protocol("usbmux write failed", 0)
            }
            // A transfer that ends on a packet boundary is closed with a zero-length packet.
            if (packet.size % out.maxPacketSize == 0) {
                connection.bulkTransfer(out, ByteArray(0), 0, WRITE_TIMEOUT_MILLIS)
            }
        }
    }

    private fun readLoop() {
        val chunk = ByteArray(UsbBluetoothHci.readChunkBytes())
        var pending = ByteArray(0)
        try {
            while (!closed.get()) {
                val read = connection.bulkTransfer(input, chunk, chunk.size, READ_POLL_MILLIS)
                // A timeout or error returns 0 or less and only rechecks closed.
                if (read <= 0) continue
                pending += chunk.copyOf(read)
                // One USB transfer may hold part of a packet or several packets.
                while (pending.size >= 8) {
                    val length = UsbBluetoothHci.readU32(4, pending)
                    // copyOf(12) pads with zeros while fewer than 12 bytes are buffered, so the
                    // magic test fails and 8 is assumed.
                    val headerSize = if (version >= 2 && UsbBluetoothHci.readU32(8, pending.copyOf(12)) == MAGIC) 16 else 8
                    // A bad length throws, which ends the reader and every connection.
                    if (length < headerSize || length > MAX_PACKET_BYTES) {
                        throw IphoneUsbException.Protocol("usbmux packet has an invalid length $length")
                    }
                    // An incomplete packet stays in pending until more bytes arrive.
                    if (pending.size < length) break
                    val frame = UsbMuxFrame(
                        UsbBluetoothHci.readU32(0, pending),
                        length,
                        if (headerSize == 16) UsbBluetoothHci.readU32(8, pending) else 0,
                        if (headerSize == 16) UsbBluetoothHci.readU32(12, pending) else 0,
                        pending.copyOfRange(headerSize, length),
                    )
                    pending = pending.copyOfRange(length, pending.size)
                    onFrame(frame)
                }
            }
        } catch (error: Exception) {
            // However the loop ends, the host counts as closed and every connection is ended so
            // blocked send and recv calls wake.
            if (!closed.get()) Log.w(TAG, "usbmux reader stopped: ${error.message}")
        } finally {
            closed.set(true)
            for (mux in connections.values) mux.onReset()
        }
    }

    private fun onFrame(frame: UsbMuxFrame) {
        // The phone's send sequence is echoed back as the receive sequence of the next packet.
        if (frame.word8 == MAGIC) rxSeq = frame.sequence ushr 16
        when (frame.protocol) {
            PROTO_VERSION -> versionReply.offer(frame)
            PROTO_TCP -> {
                val p = frame.payload
                if (p.size < 20) return
                val sourcePort = ((p[0].toInt() and 0xFF) shl 8) or (p[1].toInt() and 0xFF)
                val destinationPort = ((p[2].toInt() and 0xFF) shl 8) or (p[3].toInt() and 0xFF)
                val mux = connections[destinationPort]
                // Segments for an unknown local port or from another phone port are dropped.
                if (mux == null || mux.remotePort != sourcePort) return
                // The window field is in 256-byte units (0x0200 becomes 131072) and the data
                // starts at the header's high nibble times 4 (0x50 gives 20).
                mux.onSegment(
                    UsbBluetoothHci.readU32(4, p).toLong() and 0xFFFFFFFFL,
                    UsbBluetoothHci.readU32(8, p).toLong() and 0xFFFFFFFFL,
                    p[13].toInt() and 0xFF,
                    (((p[14].toInt() and 0xFF) shl 8) or (p[15].toInt() and 0xFF)) shl 8,
                    p.copyOfRange(((p[12].toInt() and 0xF0) ushr 4) * 4, p.size),
                )
            }
            PROTO_CONTROL -> {
                // Type 3 or 7 carries a text message from the phone (a log or an error).
                if (frame.payload.isNotEmpty()) {
                    // The first payload byte is the message type, the rest is decoded as text with
                    // the default charset.
                    Log.i(TAG, "usbmux control ${frame.payload[0]}: ${String(frame.payload, 1, frame.payload.size - 1)}")
                }
            }
        }
    }

    /** One connection to a phone port; [recv] gives null on timeout and empty at its end. */
    private inner class MuxConnection(val sourcePort: Int, val remotePort: Int) : BlockingDuplexByteStream {
        /**
         * Guards the counters, open and ended, and the order of this connection's outgoing
         * segments.
         */
        private val lock = Object()
        /**
         * Payloads in arrival order; an empty array marks the end of the stream.
         */
        private val inbound = LinkedBlockingQueue<ByteArray>()
        /**
         * The unread rest of a segment longer than the last recv asked for; only recv touches it.
         */
        private var partial: ByteArray? = null
        /**
         * Next sequence number to send: 0 for the SYN, 1 once the handshake is done.
         */
        private var sendSeq = 0L
        private var sendAck = 0L
        private var peerAcked = 0L
        private var peerWindow = 0
        private var open = false
        private var ended = false
        var refused = false

        /**
         * Waits on lock until onSegment or end calls notifyAll; ended without open means a reset.
         */
        fun awaitOpen(timeoutMillis: Long): Boolean {
            val deadline = System.nanoTime() + timeoutMillis * 1_000_000L
            synchronized(lock) {
                while (!open && !ended) {
                    val left = (deadline - System.nanoTime()) / 1_000_000L
                    if (left <= 0L) return false
                    lock.wait(left)
                }
                return open
            }
        }

        fun onSegment(seq: Long, ack: Long, flags: Int, window: Int, data: ByteArray) {
            synchronized(lock) {
                if (flags and TH_RST != 0) {
                    // A reset before the handshake counts as the phone refusing the port.
                    if (!open) refused = true
                    end()
                    return
                }
                peerWindow = window
                if (flags and TH_ACK != 0) peerAcked = ack
                if (!open) {
                    // Only SYN|ACK opens the connection; other segments before that just wake the
                    // waiter.
                    if (flags and TH_SYN != 0 && flags and TH_ACK != 0) {
                        // SYN counts as one byte on both sides.
                        sendSeq = 1
                        // A phone sequence of 1000 gives an acknowledgement of 1001.
                        sendAck = (seq + 1) and 0xFFFFFFFFL
                        open = true
                        sendTcpLocked(TH_ACK, ByteArray(0))
                    }
                    lock.notifyAll()
                    return
                }
                if (data.isNotEmpty()) {
                    // Each data segment moves the acknowledgement to its end and is acknowledged
                    // at once: seq 1001 with 300 bytes gives 1301.
                    sendAck = (seq + data.size) and 0xFFFFFFFFL
                    inbound.offer(data)
                    sendTcpLocked(TH_ACK, ByteArray(0))
                }
                lock.notifyAll()
            }
        }

        fun sendTcp(flags: Int, data: ByteArray) = synchronized(lock) { sendTcpLocked(flags, data) }

        private fun sendTcpLocked(flags: Int, data: ByteArray) {
            val header = ByteArray(20)
            UsbBluetoothHci.putU16(0, header, sourcePort)
            UsbBluetoothHci.putU16(2, header, remotePort)
            UsbBluetoothHci.putU32(4, header, sendSeq.toInt())
            UsbBluetoothHci.putU32(8, header, sendAck.toInt())
            // Data offset 5 words, a 20-byte header without options.
            header[12] = 0x50
            header[13] = flags.toByte()
            // The window is sent in units of 256 bytes.
            UsbBluetoothHci.putU16(14, header, RECEIVE_WINDOW ushr 8)
            sendPacket(PROTO_TCP, header + data)
            // Only payload advances the number; the SYN's one byte is counted when the handshake
            // sets sendSeq to 1.
            sendSeq = (sendSeq + data.size) and 0xFFFFFFFFL
        }

        override fun send(data: ByteArray) {
            var offset = 0
            while (offset < data.size) {
                // 40000 bytes go out as 16384, 16384 and 7232.
                val size = minOf(MAX_SEGMENT_BYTES, data.size - offset)
                synchronized(lock) {
                    // Waits while the phone's receive window has no room for this segment.
                    val deadline = System.nanoTime() + WRITE_WINDOW_WAIT_MILLIS * 1_000_000L
                    // Unacknowledged bytes plus this segment must fit the phone's window: 100000
                    // in flight plus 16384 fits 131072.
                    while (!ended && ((sendSeq - peerAcked) and 0xFFFFFFFFL) + size > peerWindow) {
                        val left = (deadline - System.nanoTime()) / 1_000_000L
                        if (left <= 0L) throw IphoneUsbException.Protocol("iPhone port $remotePort stopped reading", 3)
                        lock.wait(left)
                    }
                    if (ended) throw IphoneUsbException.Protocol("iPhone port $remotePort closed the connection", 0)
                    sendTcpLocked(TH_ACK, data.copyOfRange(offset, offset + size))
                }
                offset += size
            }
        }

        override fun recv(length: Int, timeoutMs: Long): ByteArray? {
            // Takes the leftover first, then a queued segment without waiting, then returns empty
            // if ended, else blocks; null only on timeout while still live.
            val head = partial ?: inbound.poll() ?: run {
                if (isEnded()) return ByteArray(0)
                inbound.poll(timeoutMs.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
            } ?: return if (isEnded()) ByteArray(0) else null
            if (head.isEmpty()) return head
            // Asking for 100 of a 250-byte segment returns 100 and keeps 150 for the next call.
            return if (head.size <= length) {
                partial = null
                head
            } else {
                partial = head.copyOfRange(length, head.size)
                head.copyOf(length)
            }
        }

        private fun isEnded() = synchronized(lock) { ended }

        private fun end() {
            // Runs with lock held; later calls do nothing.
            if (ended) return
            ended = true
            // An empty entry wakes a reader that waits in recv.
            inbound.offer(ByteArray(0))
            lock.notifyAll()
        }

        fun onReset() = synchronized(lock) { end() }

        fun closeQuietly() {
            try {
                close()
            } catch (_: Exception) {
            }
        }

        override fun close() {
            val wasOpen = synchronized(lock) {
                val live = open && !ended
                end()
                live
            }
            // Removes the entry only if it is still this connection, so a newer one on the same
            // port stays.
            connections.remove(sourcePort, this)
            // The phone side is told with a reset, as the mux has no half-close.
            if (wasOpen && !closed.get()) synchronized(lock) { sendTcpLocked(TH_RST or TH_ACK, ByteArray(0)) }
        }
    }

    private companion object {
        const val TAG = "xcertplay-usb"
        const val PROTO_VERSION = 0
        const val PROTO_CONTROL = 1
        const val PROTO_SETUP = 2
        const val PROTO_TCP = 6
        /**
         * Held as an Int so it compares with the 32-bit words read from packets.
         */
        const val MAGIC = 0xFEEDFACE.toInt()
        const val TH_SYN = 0x02
        const val TH_RST = 0x04
        const val TH_ACK = 0x10
        /**
         * The window this host advertises on every segment.
         */
        const val RECEIVE_WINDOW = 131072
        const val MAX_SEGMENT_BYTES = 16 * 1024
        /**
         * Largest mux packet length the reader accepts.
         */
        const val MAX_PACKET_BYTES = 1024 * 1024
        const val WRITE_TIMEOUT_MILLIS = 5000
        const val READ_POLL_MILLIS = 200
        const val WRITE_WINDOW_WAIT_MILLIS = 10_000L
    }
}
