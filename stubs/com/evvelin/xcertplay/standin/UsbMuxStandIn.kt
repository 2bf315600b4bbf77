// Stand-in for the iPhone's side of usbmux (its USB interface 0xFF/0xFE/2), as the app's
// transport/Iap2UsbMuxHost talks to it over the bulk endpoints of IphoneUsbStandIn. It answers the
// version exchange (version 2.0), takes the host's SETUP, and runs the TCP-like connections: a
// SYN to a port somebody listens on gets SYN+ACK, one to any other port a reset; data is
// acknowledged and passed on byte for byte to the stream the listener gives for that connection.
// No phone is here; what listens on a port (lockdown, a service) is another stand-in's job.
package com.evvelin.xcertplay.standin

import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

class UsbMuxStandIn {
    private val listeners = ConcurrentHashMap<Int, () -> BlockingDuplexByteStream>()
    private val connections = ConcurrentHashMap<Int, Connection>()
    private val lock = java.lang.Object()
    private var fromHost = ByteArray(0)
    private val toHost = ByteArrayOutputStream()
    private var framed = false
    private var sequence = 0
    private var hostSequence = 0

    /** Every port the host asked to connect to, in order. */
    val connectAttempts: MutableList<Int> = java.util.Collections.synchronizedList(ArrayList())

    /**
     * Accepts connections to [port]; each one is joined to a fresh stream from [peer] (its far end
     * is what serves the port; for example an IphoneIap2StandIn's appSide) until either side ends.
     */
    fun listen(port: Int, peer: () -> BlockingDuplexByteStream) {
        listeners[port] = peer
    }

    /** A bulk OUT transfer from the host. */
    fun fromHost(bytes: ByteArray) {
        synchronized(lock) {
            fromHost += bytes
            while (fromHost.size >= 8) {
                val length = u32(fromHost, 4)
                if (length < 8 || fromHost.size < length) break
                val packet = fromHost.copyOf(length)
                fromHost = fromHost.copyOfRange(length, fromHost.size)
                val headerSize = if (length >= 16 && u32(packet, 8) == MAGIC) 16 else 8
                if (headerSize == 16) hostSequence = u16(packet, 12)
                onPacket(u32(packet, 0), packet.copyOfRange(headerSize, length))
            }
        }
    }

    /** A bulk IN transfer: what the phone has for the host, waiting up to [timeoutMillis]. */
    fun toHost(buffer: ByteArray, offset: Int, length: Int, timeoutMillis: Int): Int {
        synchronized(lock) {
            val until = System.currentTimeMillis() + maxOf(timeoutMillis, 1)
            while (toHost.size() == 0) {
                val wait = until - System.currentTimeMillis()
                if (wait <= 0) return -1
                lock.wait(wait)
            }
            val pending = toHost.toByteArray()
            val count = minOf(length, pending.size)
            pending.copyInto(buffer, offset, 0, count)
            toHost.reset()
            toHost.write(pending, count, pending.size - count)
            return count
        }
    }

    private fun onPacket(protocol: Int, payload: ByteArray) {
        when (protocol) {
            // VERSION: a new session (the host started over): the old one's connections and
            // unread bytes go. The phone speaks 2.0; the reply goes with the version 1 header.
            PROTO_VERSION -> {
                connections.values.toList().forEach { it.end(sendReset = false) }
                toHost.reset()
                framed = false
                sequence = 0
                send(PROTO_VERSION, ByteArray(12).also { put32(it, 0, 2) })
            }
            PROTO_SETUP -> framed = true
            PROTO_TCP -> if (payload.size >= 20) onSegment(payload)
        }
    }

    private fun onSegment(segment: ByteArray) {
        val hostPort = u16(segment, 0)
        val port = u16(segment, 2)
        val seq = u32(segment, 4).toLong() and 0xFFFFFFFFL
        val flags = segment[13].toInt() and 0xFF
        val data = segment.copyOfRange(((segment[12].toInt() and 0xF0) ushr 4) * 4, segment.size)
        if (flags and TH_SYN != 0) {
            connectAttempts.add(port)
            val peer = listeners[port]
            if (peer == null) {
                tcp(hostPort, port, 0, seq + 1, TH_RST or TH_ACK, ByteArray(0))
                return
            }
            val connection = Connection(hostPort, port, seq + 1)
            connections[hostPort] = connection
            tcp(hostPort, port, 0, seq + 1, TH_SYN or TH_ACK, ByteArray(0))
            connection.join(peer())
            return
        }
        val connection = connections[hostPort] ?: return
        if (flags and TH_RST != 0) {
            connection.end(sendReset = false)
            return
        }
        if (data.isNotEmpty() && seq == connection.hostNext) {
            connection.hostNext = (seq + data.size) and 0xFFFFFFFFL
            connection.deliver(data)
            tcp(hostPort, port, connection.phoneNext, connection.hostNext, TH_ACK, ByteArray(0))
        }
    }

    private fun tcp(hostPort: Int, port: Int, seq: Long, ack: Long, flags: Int, data: ByteArray) {
        val header = ByteArray(20)
        put16(header, 0, port)
        put16(header, 2, hostPort)
        put32(header, 4, seq.toInt())
        put32(header, 8, ack.toInt())
        header[12] = 0x50
        header[13] = flags.toByte()
        // 512 units of 256 bytes: a 128 KiB receive window.
        put16(header, 14, 0x0200)
        send(PROTO_TCP, header + data)
    }

    private fun send(protocol: Int, payload: ByteArray) {
        synchronized(lock) {
            val headerSize = if (framed) 16 else 8
            val packet = ByteArray(headerSize + payload.size)
            put32(packet, 0, protocol)
            put32(packet, 4, packet.size)
            if (framed) {
                put32(packet, 8, MAGIC)
                put16(packet, 12, sequence)
                put16(packet, 14, hostSequence)
                sequence = (sequence + 1) and 0xFFFF
            }
            payload.copyInto(packet, headerSize)
            toHost.write(packet)
            lock.notifyAll()
        }
    }

    /** One connection from the host's [hostPort] to the phone's [port], joined to a peer stream. */
    private inner class Connection(val hostPort: Int, val port: Int, var hostNext: Long) {
        var phoneNext = 1L
        private var peer: BlockingDuplexByteStream? = null

        @Volatile
        private var ended = false

        fun join(stream: BlockingDuplexByteStream) {
            peer = stream
            Thread({
                try {
                    while (!ended) {
                        val bytes = stream.recv(16 * 1024, 200) ?: continue
                        if (bytes.isEmpty()) break
                        synchronized(lock) {
                            if (ended) return@synchronized
                            tcp(hostPort, port, phoneNext, hostNext, TH_ACK, bytes)
                            phoneNext = (phoneNext + bytes.size) and 0xFFFFFFFFL
                        }
                    }
                } catch (_: RuntimeException) {
                }
                end(sendReset = true)
            }, "usbmux-stand-in-$port").apply { isDaemon = true }.start()
        }

        fun deliver(data: ByteArray) {
            try {
                peer?.send(data)
            } catch (_: RuntimeException) {
                end(sendReset = true)
            }
        }

        fun end(sendReset: Boolean) {
            synchronized(lock) {
                if (ended) return
                ended = true
                connections.remove(hostPort, this)
                if (sendReset) tcp(hostPort, port, phoneNext, hostNext, TH_RST or TH_ACK, ByteArray(0))
            }
            try {
                peer?.close()
            } catch (_: Exception) {
            }
        }
    }

    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)

    private fun u32(b: ByteArray, o: Int) = (u16(b, o) shl 16) or u16(b, o + 2)

    private fun put16(b: ByteArray, o: Int, v: Int) {
        b[o] = (v ushr 8).toByte()
        b[o + 1] = v.toByte()
    }

    private fun put32(b: ByteArray, o: Int, v: Int) {
        put16(b, o, v ushr 16)
        put16(b, o + 2, v)
    }

    private companion object {
        const val PROTO_VERSION = 0
        const val PROTO_SETUP = 2
        const val PROTO_TCP = 6
        const val MAGIC = 0xFEEDFACE.toInt()
        const val TH_SYN = 0x02
        const val TH_RST = 0x04
        const val TH_ACK = 0x10
    }
}
