package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.tracing.TraceApi18Impl
import com.evvelin.xcertplay.compat.LegacyWiredOverride
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.network.TcpPacketClass
import com.evvelin.xcertplay.usbbt.UsbBtDeferredTask
import com.evvelin.xcertplay.usbbt.UsbBtHostLambda6
import java.io.Closeable
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Carries IPv6 between the VPN interface and the iPhone's CDC-NCM function. Inbound, the data IN
 * endpoint's stream is cut into NTB16 blocks ([Ntb16BlockBuffer]), each block into Ethernet
 * frames, and their IPv6 payloads are written to the VPN interface. Outbound, each packet read
 * from the VPN interface gets an Ethernet header and goes out in its own NTB16 block.
 *
 * The VPN interface has no link layer, so the bridge answers the phone's neighbour
 * solicitations with [hostMac] itself and learns the phone's MAC from its frames; unicast
 * packets read before that are held back (counted as deferredNoPeer) and sent once it is known.
 */
class NcmUsbBridge(
    @JvmField val connection: UsbDeviceConnection,
    private val dataIn: UsbEndpoint,
    private val dataOut: UsbEndpoint,
    private val statusIn: UsbEndpoint?,
    private val hostMac: ByteArray,
    private val tun: ParcelFileDescriptor,
    private val onFailure: (Throwable) -> Unit,
) : Closeable {
    /** Ethernet frames cut from NTB16 blocks, waiting to go to the VPN interface. */
    @JvmField
    val frames = ArrayDeque<ByteArray>()

    /** Bytes held in [frames]. */
    @JvmField
    var queuedBytes = 0

    /** True while the bridge moves packets. */
    @JvmField
    val running = AtomicBoolean(false)

    /** True while the status (interrupt) endpoint reader runs. */
    @JvmField
    val statusRunning = AtomicBoolean(false)

    @JvmField
    @Volatile
    var closed = false

    @JvmField
    val counters = Counters()

    /** The bridge's own duplicate of the VPN descriptor; the caller keeps and closes [tun]. */
    private val tunCopy = tun.dup()
    private val tunIn = FileInputStream(tunCopy.fileDescriptor)
    private val tunOut = FileOutputStream(tunCopy.fileDescriptor)
    private val writeLock = Any()
    private val failed = AtomicBoolean(false)
    private val threads = ArrayList<Thread>()

    @Volatile
    private var peerMac: ByteArray? = null
    private val deferred = ArrayDeque<ByteArray>()
    private var sequence = 0

    /** Traffic counters; each is written by one thread only (inbound or outbound). */
    class Counters {
        @JvmField @Volatile var inbound = 0L
        @JvmField @Volatile var outbound = 0L
        @JvmField @Volatile var inboundTcpSyn = 0L
        @JvmField @Volatile var inboundTcpSynAck = 0L
        @JvmField @Volatile var inboundTcpRst = 0L
        @JvmField @Volatile var outboundTcpSyn = 0L
        @JvmField @Volatile var outboundTcpSynAck = 0L
        @JvmField @Volatile var outboundTcpRst = 0L
        @JvmField @Volatile var icmp6In = 0L
        @JvmField @Volatile var icmp6Out = 0L
        @JvmField @Volatile var deferredNoPeer = 0L

        fun line(): String =
            "ncm in=$inbound out=$outbound inSyn=$inboundTcpSyn inSynAck=$inboundTcpSynAck inRst=$inboundTcpRst " +
                "outSyn=$outboundTcpSyn outSynAck=$outboundTcpSynAck outRst=$outboundTcpRst " +
                "icmp6In=$icmp6In icmp6Out=$icmp6Out deferredNoPeer=$deferredNoPeer"
    }

    /** Starts the inbound, outbound and status threads. */
    fun start() {
        check(running.compareAndSet(false, true)) { "NCM bridge already started" }
        threads += Thread({ inboundLoop() }, "ncm-in")
        threads += Thread({ outboundLoop() }, "ncm-out")
        if (statusIn != null) {
            statusRunning.set(true)
            threads += Thread(UsbBtDeferredTask(this, 2, statusIn), "ncm-status")
        }
        for (thread in threads) {
            thread.isDaemon = true
            thread.start()
        }
    }

    /**
     * Stops the bridge after a fault and reports it once; returns the exception for the caller
     * to throw.
     */
    fun failSession(message: String, cause: Throwable?): IOException {
        val error = IphoneUsbException.Protocol(message, cause)
        if (failed.compareAndSet(false, true) && !closed) {
            Log.w(TAG, "ncm bridge failed: $message")
            stop()
            onFailure(error)
        }
        return error
    }

    override fun close() {
        if (closed) return
        closed = true
        stop()
    }

    private fun stop() {
        running.set(false)
        statusRunning.set(false)
        // The outbound thread ends at its next packet or when the VPN interface goes away.
        try {
            tunCopy.close()
        } catch (_: IOException) {
        }
        for (thread in threads) if (thread !== Thread.currentThread()) thread.interrupt()
    }

    private fun inboundLoop() {
        val blocks = Ntb16BlockBuffer(READ_CHUNK_BYTES * 2, dataIn.maxPacketSize)
        val chunk = ByteArray(READ_CHUNK_BYTES)
        val splitter = UsbBtHostLambda6(5, this)
        // In forced legacy wired mode the endpoint is read through usbfs directly.
        val legacy = if (LegacyWiredOverride.getForced()) LegacyBulkReader(connection, dataIn, READ_CHUNK_BYTES) else null
        try {
            while (running.get()) {
                val read = if (legacy != null) {
                    legacy.read(READ_POLL_MILLIS.toLong(), chunk) ?: continue
                } else {
                    connection.bulkTransfer(dataIn, chunk, chunk.size, READ_POLL_MILLIS)
                }
                if (read <= 0) continue
                blocks.append(chunk, read)
                blocks.drain({ Log.i(TAG, it) }) { block, length -> splitter.invoke(block, length) }
                while (true) {
                    val frame = frames.pollFirst() ?: break
                    queuedBytes -= frame.size
                    deliver(frame)
                }
            }
        } catch (error: Exception) {
            if (running.get()) failSession("NCM inbound path failed: ${error.message}", error)
        } finally {
            legacy?.let {
                it.discarded = true
                it.releaseAfterClose()
            }
        }
    }

    /** Hands one inbound Ethernet frame on: IPv6 to the VPN interface, NDP answered here. */
    private fun deliver(frame: ByteArray) {
        if (frame.size < ETHERNET_HEADER + 40) return
        val etherType = ((frame[12].toInt() and 0xFF) shl 8) or (frame[13].toInt() and 0xFF)
        if (etherType != ETHERTYPE_IPV6) return
        if (peerMac == null && frame[6].toInt() and 1 == 0) {
            peerMac = frame.copyOfRange(6, 12)
            Log.i(TAG, "ncm peer learned")
            flushDeferred()
        }
        counters.inbound++
        when (ObjectsCompat.classify(ETHERNET_HEADER, frame)) {
            TcpPacketClass.Kind.TCP_SYN -> counters.inboundTcpSyn++
            TcpPacketClass.Kind.TCP_SYN_ACK -> counters.inboundTcpSynAck++
            TcpPacketClass.Kind.TCP_RST -> counters.inboundTcpRst++
            TcpPacketClass.Kind.ICMP6 -> {
                counters.icmp6In++
                if (answerNeighborSolicitation(frame)) return
            }
            else -> {}
        }
        tunOut.write(frame, ETHERNET_HEADER, frame.size - ETHERNET_HEADER)
    }

    /**
     * Answers a neighbour solicitation (ICMPv6 135) for any address but the phone's own with a
     * solicited advertisement carrying [hostMac], since every address beyond the link is reached
     * through the car. Duplicate address detection (source ::) is left unanswered.
     */
    private fun answerNeighborSolicitation(frame: ByteArray): Boolean {
        val ip = ETHERNET_HEADER
        if (frame.size < ip + 64 || frame[ip + 40].toInt() and 0xFF != 135) return false
        val source = frame.copyOfRange(ip + 8, ip + 24)
        val target = frame.copyOfRange(ip + 48, ip + 64)
        if (source.all { it.toInt() == 0 } || source.contentEquals(target)) return true
        val icmp = ByteArray(32)
        icmp[0] = 136.toByte()
        // Flags: Router, Solicited, Override.
        icmp[4] = 0xE0.toByte()
        target.copyInto(icmp, 8)
        // Target link-layer address option: type 2, length 1 (8 bytes).
        icmp[24] = 2
        icmp[25] = 1
        hostMac.copyInto(icmp, 26)
        val packet = ByteArray(40 + icmp.size)
        packet[0] = 0x60
        packet[5] = icmp.size.toByte()
        packet[6] = 58
        packet[7] = 255.toByte()
        target.copyInto(packet, 8)
        source.copyInto(packet, 24)
        icmp.copyInto(packet, 40)
        val checksum = icmpv6Checksum(packet)
        packet[42] = (checksum ushr 8).toByte()
        packet[43] = checksum.toByte()
        sendFrame(frame.copyOfRange(6, 12), packet)
        return true
    }

    private fun outboundLoop() {
        val buffer = ByteArray(MAX_IP_PACKET)
        try {
            while (running.get()) {
                val length = tunIn.read(buffer)
                if (length < 0) break
                if (length < 40 || (buffer[0].toInt() and 0xF0) != 0x60) continue
                val packet = buffer.copyOf(length)
                counters.outbound++
                when (ObjectsCompat.classify(0, packet)) {
                    TcpPacketClass.Kind.TCP_SYN -> counters.outboundTcpSyn++
                    TcpPacketClass.Kind.TCP_SYN_ACK -> counters.outboundTcpSynAck++
                    TcpPacketClass.Kind.TCP_RST -> counters.outboundTcpRst++
                    TcpPacketClass.Kind.ICMP6 -> counters.icmp6Out++
                    else -> {}
                }
                val destination = destinationMac(packet)
                if (destination == null) {
                    val learned = synchronized(deferred) {
                        val peer = peerMac
                        if (peer == null) {
                            counters.deferredNoPeer++
                            // Only the newest packets are kept while the phone is still unknown.
                            if (deferred.size >= MAX_DEFERRED) deferred.pollFirst()
                            deferred.addLast(packet)
                        }
                        peer
                    }
                    if (learned != null) sendFrame(learned, packet)
                    continue
                }
                sendFrame(destination, packet)
            }
        } catch (error: Exception) {
            if (running.get()) failSession("NCM outbound path failed: ${error.message}", error)
        }
    }

    /** Multicast goes to 33:33 and the group's last four bytes; unicast to the learned phone. */
    private fun destinationMac(packet: ByteArray): ByteArray? {
        if (packet[24].toInt() and 0xFF == 0xFF) {
            return byteArrayOf(0x33, 0x33, packet[36], packet[37], packet[38], packet[39])
        }
        return peerMac
    }

    private fun flushDeferred() {
        val peer = peerMac ?: return
        val held = synchronized(deferred) {
            ArrayList(deferred).also { deferred.clear() }
        }
        for (packet in held) {
            sendFrame(destinationMac(packet) ?: peer, packet)
        }
    }

    /** Sends one IPv6 packet to [destination] in an NTB16 block with a single datagram. */
    private fun sendFrame(destination: ByteArray, packet: ByteArray) {
        val frameLength = ETHERNET_HEADER + packet.size
        val blockLength = DATAGRAM_OFFSET + frameLength
        val block = ByteArray(blockLength)
        synchronized(writeLock) {
            // NTH16: signature "NCMH", header length, sequence, block length, first NDP index.
            putLe32(block, 0, NTH16_SIGNATURE)
            putLe16(block, 4, 12)
            putLe16(block, 6, sequence)
            sequence = (sequence + 1) and 0xFFFF
            putLe16(block, 8, blockLength)
            putLe16(block, 10, NDP_OFFSET)
            // NDP16: signature "NCM0", length 16 (one entry and the zero terminator), no next.
            putLe32(block, NDP_OFFSET, NDP16_SIGNATURE)
            putLe16(block, NDP_OFFSET + 4, 16)
            putLe16(block, NDP_OFFSET + 8, DATAGRAM_OFFSET)
            putLe16(block, NDP_OFFSET + 10, frameLength)
            destination.copyInto(block, DATAGRAM_OFFSET)
            hostMac.copyInto(block, DATAGRAM_OFFSET + 6)
            block[DATAGRAM_OFFSET + 12] = (ETHERTYPE_IPV6 ushr 8).toByte()
            block[DATAGRAM_OFFSET + 13] = ETHERTYPE_IPV6.toByte()
            packet.copyInto(block, DATAGRAM_OFFSET + ETHERNET_HEADER)
            if (TraceApi18Impl.bulkWriteAll(connection, dataOut, block, WRITE_TIMEOUT_MILLIS) != block.size) {
                throw IOException("NCM bulk write failed")
            }
            // A block that ends on a packet boundary is closed with a zero-length packet.
            if (block.size % dataOut.maxPacketSize == 0) {
                connection.bulkTransfer(dataOut, ByteArray(0), 0, WRITE_TIMEOUT_MILLIS)
            }
        }
    }

    companion object {
        private const val TAG = "xcertplay-usb"

        /** Size of one bulk IN read of the NCM data endpoint. */
        const val READ_CHUNK_BYTES = 65536

        private const val READ_POLL_MILLIS = 200
        private const val WRITE_TIMEOUT_MILLIS = 1000
        private const val ETHERNET_HEADER = 14
        private const val ETHERTYPE_IPV6 = 0x86DD
        private const val NTH16_SIGNATURE = 0x484D434E
        private const val NDP16_SIGNATURE = 0x304D434E
        private const val NDP_OFFSET = 12
        private const val DATAGRAM_OFFSET = 32
        private const val MAX_IP_PACKET = 65535
        private const val MAX_DEFERRED = 64

        private fun putLe16(block: ByteArray, offset: Int, value: Int) {
            block[offset] = value.toByte()
            block[offset + 1] = (value ushr 8).toByte()
        }

        private fun putLe32(block: ByteArray, offset: Int, value: Int) {
            putLe16(block, offset, value)
            putLe16(block, offset + 2, value ushr 16)
        }

        /** ICMPv6 checksum over the pseudo-header and the message of an IPv6 [packet]. */
        @JvmStatic
        fun icmpv6Checksum(packet: ByteArray): Int {
            val payloadLength = packet.size - 40
            var sum = 0L
            fun add16(high: Int, low: Int) {
                sum += ((high and 0xFF) shl 8) or (low and 0xFF)
            }
            // Source and destination addresses.
            for (index in 8 until 40 step 2) add16(packet[index].toInt(), packet[index + 1].toInt())
            sum += payloadLength.toLong()
            sum += 58
            var index = 40
            while (index < packet.size) {
                // The checksum field itself counts as zero.
                val high = if (index == 42) 0 else packet[index].toInt()
                val low = if (index + 1 >= packet.size || index + 1 == 43) 0 else packet[index + 1].toInt()
                add16(high, low)
                index += 2
            }
            while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
            return sum.inv().toInt() and 0xFFFF
        }
    }
}
