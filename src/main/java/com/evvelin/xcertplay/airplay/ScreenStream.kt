package com.evvelin.xcertplay.airplay

import com.evvelin.xcertplay.WifiModeFunction
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.media.`AndroidMediaSink$$ExternalSyntheticLambda1`
import com.evvelin.xcertplay.media.`AndroidMediaSink$$ExternalSyntheticLambda2`
import com.evvelin.xcertplay.media.AudioSessionLine
import com.evvelin.xcertplay.media.H264Sps
import com.evvelin.xcertplay.media.VideoDecoder
import com.evvelin.xcertplay.media.VideoJob
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One screen stream (type 110 = main screen, 111 = the cluster screen): a TCP port that the iPhone
 * connects to once, carrying 128-byte-header packets. Type 1 packets hold the avcC codec record,
 * type 0 packets one access unit of 4-byte-length-prefixed NAL units. Both go to the sink's decoder
 * of this screen as Annex B: the parameter sets ride in front of the first frame after each record.
 * With [keys], the byte stream is sealed in the same frames as the control channel.
 */
class ScreenStream(
    @JvmField val type: Int,
    @JvmField val connectionId: Long,
    bindAddress: InetAddress?,
    private val keys: PairVerify.ControlKeys?,
    private val sink: AndroidMediaSink,
    private val log: (String) -> Unit,
) : Closeable {
    private val server = ServerSocket()
    private val closed = AtomicBoolean(false)
    @Volatile private var connection: Socket? = null
    private var pendingConfig: ByteArray? = null

    @JvmField @Volatile var frames: Long = 0
    @JvmField @Volatile var bytes: Long = 0

    init {
        // Reuse and a 1 MiB receive buffer, set before bind so the window can be large.
        WifiModeFunction(this).invoke(server)
        server.bind(InetSocketAddress(bindAddress, 0))
    }

    val port: Int get() = server.localPort

    /** Waits for the iPhone's connection on its own thread, then reads until the stream ends. */
    fun start() {
        Thread({ run() }, "airplay-screen-$type").start()
    }

    private fun run() {
        var reason = "closed"
        try {
            val socket = server.accept()
            connection = socket
            if (closed.get()) {
                socket.close()
                return
            }
            socket.tcpNoDelay = true
            log("screen $type: connected from ${socket.remoteSocketAddress}")
            sink.onScreenStreamActive(type, true)
            read(socket.getInputStream())
            reason = "peer EOF"
        } catch (e: EOFException) {
            reason = "peer EOF"
        } catch (e: Exception) {
            if (!closed.get()) reason = "${e.javaClass.simpleName}: ${e.message}"
        } finally {
            log("screen $type: ended ($reason) frames=$frames bytes=$bytes")
            close()
        }
    }

    private fun read(raw: InputStream) {
        val input = if (keys == null) raw else DecryptingInput(raw, ControlCipher(keys.readKey, keys.writeKey))
        val header = ByteArray(128)
        while (!closed.get()) {
            readFully(input, header)
            val size = (header[0].toInt() and 0xff) or ((header[1].toInt() and 0xff) shl 8) or
                ((header[2].toInt() and 0xff) shl 16) or ((header[3].toInt() and 0xff) shl 24)
            val kind = (header[4].toInt() and 0xff) or ((header[5].toInt() and 0xff) shl 8)
            if (size < 0 || size > MAX_PAYLOAD) throw IOException("screen payload of $size bytes")
            val payload = ByteArray(size)
            readFully(input, payload)
            bytes += 128L + size
            when (kind) {
                0 -> frame(payload)
                1 -> codecRecord(payload)
                // Other kinds (heartbeats, reports) carry nothing for the decoder.
            }
        }
    }

    private fun codecRecord(record: ByteArray) {
        val csd = AudioSessionLine.avcCsd(record)
        if (csd.isEmpty()) {
            log("screen $type: codec record without parameter sets (${record.size} bytes)")
            return
        }
        val sps = AudioSessionLine.avcParameterSetLists(record).first.firstOrNull()
        sps?.let { H264Sps.parse(it) }?.let { sink.videoSizes[type] = kotlin.Pair(it.width, it.height) }
        pendingConfig = csd.fold(ByteArray(0)) { acc, part -> acc + part }
        log("screen $type: codec record ${record.size} bytes size=${sink.videoSizes[type]}")
    }

    private fun frame(avcc: ByteArray) {
        var annexB = toAnnexB(avcc) ?: run {
            log("screen $type: malformed frame of ${avcc.size} bytes dropped")
            return
        }
        pendingConfig?.let {
            annexB = it + annexB
            pendingConfig = null
        }
        frames++
        decoder().queue.offer(VideoJob.Frame(annexB))
    }

    @Suppress("UNCHECKED_CAST")
    private fun decoder(): VideoDecoder =
        (sink.videoDecoders as ConcurrentHashMap<Int, VideoDecoder>).computeIfAbsent(
            type,
            `AndroidMediaSink$$ExternalSyntheticLambda1`(1, `AndroidMediaSink$$ExternalSyntheticLambda2`(sink, type, 0))
                as java.util.function.Function<Int, VideoDecoder>,
        )

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        runCatching { server.close() }
        val socket = connection
        if (socket != null) {
            runCatching { socket.close() }
            sink.onScreenStreamActive(type, false)
        }
    }

    /** Opens the sealed frames of a data stream as they arrive and hands out the plaintext. */
    internal class DecryptingInput(private val raw: InputStream, private val cipher: ControlCipher) : InputStream() {
        private var sealed = ByteArray(0)
        private var plain = ByteArray(0)
        private var position = 0
        private val chunk = ByteArray(65536)

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (position >= plain.size) {
                val n = raw.read(chunk)
                if (n < 0) return -1
                val opened = cipher.decrypt(sealed + chunk.copyOf(n))
                sealed = opened.rest
                plain = opened.data
                position = 0
            }
            val count = minOf(len, plain.size - position)
            System.arraycopy(plain, position, b, off, count)
            position += count
            return count
        }
    }

    companion object {
        private const val MAX_PAYLOAD = 16 * 1024 * 1024

        /** Four-byte big-endian lengths to start codes; null when a length runs past the end. */
        @JvmStatic
        fun toAnnexB(avcc: ByteArray): ByteArray? {
            val out = ByteArray(avcc.size)
            var offset = 0
            while (offset < avcc.size) {
                if (offset + 4 > avcc.size) return null
                val length = AudioSessionLine.readU32Be(offset, avcc)
                if (length < 0 || offset + 4 + length > avcc.size) return null
                System.arraycopy(AudioSessionLine.START_CODE, 0, out, offset, 4)
                System.arraycopy(avcc, offset + 4, out, offset + 4, length)
                offset += 4 + length
            }
            return out
        }

        internal fun readFully(input: InputStream, into: ByteArray) {
            var read = 0
            while (read < into.size) {
                val n = input.read(into, read, into.size - read)
                if (n < 0) throw EOFException()
                read += n
            }
        }
    }
}
