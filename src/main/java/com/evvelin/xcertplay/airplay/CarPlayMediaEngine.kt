package com.evvelin.xcertplay.airplay

import com.evvelin.xcertplay.media.AudioStreamCallbacks
import com.evvelin.xcertplay.DiPlayActivityLambda229
import com.evvelin.xcertplay.WifiModeFunction
import com.evvelin.xcertplay.media.AndroidMediaSink
import com.evvelin.xcertplay.media.DECODER_REJECTED
import com.evvelin.xcertplay.media.FIRST_FRAME_RENDERED
import com.evvelin.xcertplay.media.MusicRecoverySession
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The media streams of one session, set up and torn down by its SETUP and TEARDOWN requests, and
 * handed to the [sink]: screen streams (types 110 and 111) to the sink's video decoders, audio
 * streams (100 main, 101 alternate, 102 media) to its renderers through the stream callbacks. Remote
 * control streams (130) hand their messages to the session's listener.
 *
 * A stream is set up in two steps: SETUP binds its sockets so the response can name the ports, and
 * only once that response is on the wire ([onSetupResponseSent]) do its readers start.
 */
class CarPlayMediaEngine(@JvmField val sink: AndroidMediaSink) {

    /** A stream by its type and the connection id the iPhone gave it (or a running number). */
    data class StreamKey(val type: Int, val id: Long)

    /** When the stream's first sample arrived: its RTP timestamp and the local clock then. */
    class AudioMeta(@JvmField var firstSample: Int = 0, @JvmField var originNs: Long = 0L)

    /** The screen streams, by key. A stream replaced or removed under a key is a different object. */
    @JvmField
    val streams = ConcurrentHashMap<StreamKey, ScreenStream>()

    private val audio = ConcurrentHashMap<StreamKey, AudioStream>()
    private val remote = ConcurrentHashMap<StreamKey, RemoteControlStream>()
    private val waiting = CopyOnWriteArrayList<() -> Unit>()
    private val nextId = AtomicLong(1)
    private val closed = AtomicBoolean(false)

    /** The names of the live streams, for the session log. */
    fun activeStreamNames(): List<String> =
        streams.keys.map { "screen${it.type}" } + audio.values.map { "audio${it.key.type}:${it.format.audioType}" } +
            remote.keys.map { "remote${it.id}" }

    /**
     * Sets up one entry of a SETUP `streams` array and returns the entry of the response, or null
     * for a stream type this receiver does not take.
     */
    fun setup(session: AirPlaySession, request: Map<String, Any?>): Map<String, Any?>? {
        val type = number(request["type"])?.toInt() ?: return null
        val id = number(request["streamConnectionID"]) ?: nextId.getAndIncrement()
        val key = StreamKey(type, id)
        return when (type) {
            110, 111 -> setupScreen(session, key)
            100, 101, 102 -> setupAudio(session, key, request)
            130 -> setupRemoteControl(session, key)
            else -> null
        }
    }

    private fun setupScreen(session: AirPlaySession, key: StreamKey): Map<String, Any?> {
        val keys = session.streamKeys(key.id)
        val stream = ScreenStream(key.type, key.id, session.socket.localAddress, keys, sink) { session.debugLog(it, true) }
        streams.put(key, stream)?.close()
        // A decoder that needs a key frame asks through this handler; the check inside it drops a
        // request for a stream that was replaced meanwhile.
        sink.videoRecoveryHandlers[key.type] = DiPlayActivityLambda229(key.type, session, key, this, stream)
        sink.videoDiagnosticHandlers[key.type] = { line: String ->
            // The main screen's decoder rejecting the picture's configuration reaches the listener's log.
            session.debugLog(line, key.type == 110 && line == DECODER_REJECTED)
            // The main screen's decoder showed its first frame: the session's listener hears of the picture.
            if (key.type == 110 && line.startsWith(FIRST_FRAME_RENDERED)) session.videoFrameRendered()
        }
        waiting += { stream.start() }
        session.debugLog("setup screen ${key.type} id=${key.id} port=${stream.port} encrypted=${keys != null}", true)
        return linkedMapOf("type" to key.type, "dataPort" to stream.port, "streamConnectionID" to key.id)
    }

    private fun setupAudio(session: AirPlaySession, key: StreamKey, request: Map<String, Any?>): Map<String, Any?> {
        val stream = AudioStream(session, key, request)
        audio.put(key, stream)?.close()
        waiting += { stream.start() }
        session.debugLog(
            "setup audio ${key.type} ${stream.format} input=${stream.input} data=${stream.data.localPort} " +
                "control=${stream.control.localPort}",
            true,
        )
        return linkedMapOf(
            "type" to key.type,
            "dataPort" to stream.data.localPort,
            "controlPort" to stream.control.localPort,
            "streamConnectionID" to key.id,
        )
    }

    private fun setupRemoteControl(session: AirPlaySession, key: StreamKey): Map<String, Any?> {
        val stream = RemoteControlStream(session, key)
        remote.put(key, stream)?.close()
        waiting += { stream.start() }
        session.debugLog("setup remote control id=${key.id} port=${stream.port}", true)
        return linkedMapOf("type" to key.type, "dataPort" to stream.port, "streamConnectionID" to key.id)
    }

    /** Starts the readers of every stream whose SETUP response has now been sent. */
    fun onSetupResponseSent(session: AirPlaySession) {
        if (waiting.isEmpty()) return
        val ready = ArrayList(waiting)
        waiting.removeAll(ready)
        if (closed.get() || session.closed.get()) return
        for (start in ready) start()
    }

    /** Tears down the streams of the given types; an empty list tears down all of them. */
    fun teardown(types: Collection<Int>) {
        for ((key, stream) in streams) {
            if (types.isNotEmpty() && key.type !in types) continue
            if (streams.remove(key, stream)) {
                stream.close()
                if (streams.keys.none { it.type == key.type }) {
                    sink.videoRecoveryHandlers.remove(key.type)
                    sink.videoDiagnosticHandlers.remove(key.type)
                }
            }
        }
        for ((key, stream) in audio) {
            if (types.isNotEmpty() && key.type !in types) continue
            if (audio.remove(key, stream)) stream.close()
        }
        for ((key, stream) in remote) {
            if (types.isNotEmpty() && key.type !in types) continue
            if (remote.remove(key, stream)) stream.close()
        }
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        waiting.clear()
        teardown(emptyList())
    }

    /**
     * One RTP audio stream: a data socket and a control socket. Packets are sealed with the
     * stream's `shk` key (ChaCha20-Poly1305: the tag and an 8-byte nonce follow the ciphertext, the
     * timestamp and SSRC are the AAD). The first packet starts the stream's renderer (and an input
     * stream's microphone uplink), and each opened payload goes to it; media streams (102) repair
     * gaps through [MusicRecoverySession].
     */
    private inner class AudioStream(
        private val session: AirPlaySession,
        val key: StreamKey,
        private val request: Map<String, Any?>,
    ) : Closeable {
        val format = formatOf(key.type, request)
        val input = request["input"] == true
        private val id = AudioStreamId(key.type, format.audioType ?: "default")
        private val sharedKey = (request["shk"] as? ByteArray)?.takeIf { it.size == 32 }
        private val meta = AudioMeta()
        private var callbacks = AudioStreamCallbacks(meta, this@CarPlayMediaEngine, id, format, null, null)
        val data = DatagramSocket(null)
        val control = DatagramSocket(null)
        private val closed = AtomicBoolean(false)
        @Volatile private var started = false
        @Volatile var packets = 0L

        init {
            WifiModeFunction(6).invoke(data)
            WifiModeFunction(8).invoke(control)
            val local = session.socket.localAddress
            data.bind(InetSocketAddress(local, 0))
            control.bind(InetSocketAddress(local, 0))
        }

        fun start() {
            MusicRecoverySession.open(request, this, control, session.socket, format, format.sampleRate)
            Thread({ receiveData() }, "airplay-audio-${key.type}").start()
            Thread({ receiveControl() }, "airplay-audio-ctl-${key.type}").start()
        }

        private fun receiveData() {
            val packet = DatagramPacket(ByteArray(4097), 4097)
            try {
                while (!closed.get()) {
                    packet.setLength(packet.data.size)
                    MusicRecoverySession.receive(this, data, packet)?.let { session.debugLog(it, false) }
                    val bytes = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
                    if (bytes.size < 12 || (bytes[0].toInt() and 0xc0) != 0x80) continue
                    val payload = try {
                        open(bytes)
                    } catch (e: Exception) {
                        callbacks.onPacket(bytes, null, null, e)
                        continue
                    }
                    packets++
                    if (!started) {
                        started = true
                        // An input stream sends the car's microphone back to where the phone's packets come from.
                        if (input) {
                            val phone = MicrophoneConfig(id.audioType, format, packet.socketAddress as InetSocketAddress, sharedKey)
                            callbacks = AudioStreamCallbacks(meta, this@CarPlayMediaEngine, id, format, phone, null)
                        }
                        callbacks.onStarted(readInt(bytes, 4))
                    }
                    callbacks.onPacket(bytes, payload, null, null)
                    // The opened payload is one frame for the stream's renderer (a dead one is replaced).
                    if (!closed.get()) sink.audioRenderer(id, format, null).offer(payload)
                }
            } catch (e: Exception) {
                if (!closed.get()) session.debugLog("audio ${key.type}: receive ended ${e.javaClass.simpleName}: ${e.message}", true)
            }
        }

        private fun receiveControl() {
            val packet = DatagramPacket(ByteArray(4100), 4100)
            try {
                while (!closed.get()) {
                    packet.setLength(packet.data.size)
                    control.receive(packet)
                    MusicRecoverySession.handleControl(this, packet)
                }
            } catch (e: Exception) {
                // Closing the socket ends the loop.
            }
        }

        /** The payload of one RTP packet, opened when the stream has a key. */
        private fun open(packet: ByteArray): ByteArray {
            val key = sharedKey ?: return packet.copyOfRange(12, packet.size)
            if (packet.size < 12 + 16 + 8) throw IllegalArgumentException("sealed audio packet of ${packet.size} bytes")
            val nonce = ByteArray(4) + packet.copyOfRange(packet.size - 8, packet.size)
            val sealed = packet.copyOfRange(12, packet.size - 8)
            return AirPlayCrypto.chachaOpen(key, nonce, sealed, packet.copyOfRange(4, 12))
        }

        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            MusicRecoverySession.close(this)
            WifiModeFunction(18).invoke(data)
            WifiModeFunction(18).invoke(control)
            sink.onAudioStopped(id)
            if (input) sink.onMicrophoneStopped(id)
            session.debugLog("audio ${key.type}:${format.audioType} closed packets=$packets", true)
        }
    }

    /**
     * One remote control stream: a TCP port the iPhone connects to once. Each message is a 32-byte
     * header (big-endian total size, a 4-byte tag, a command word and an 8-byte sequence number)
     * followed by a binary plist; the plist goes to the listener under this stream's id, and a
     * "sync" message is answered by a bare "rply" header with its sequence number. With the
     * session's stream keys, the bytes are sealed like a screen stream.
     */
    private class RemoteControlStream(private val session: AirPlaySession, val key: StreamKey) : Closeable {
        private val server = ServerSocket()
        private val closed = AtomicBoolean(false)
        @Volatile private var connection: Socket? = null

        init {
            WifiModeFunction(16).invoke(server)
            server.bind(InetSocketAddress(session.socket.localAddress, 0))
        }

        val port: Int get() = server.localPort

        fun start() {
            Thread({ run() }, "airplay-remote-${key.id}").start()
        }

        private fun run() {
            var messages = 0
            try {
                val socket = server.accept()
                connection = socket
                if (closed.get()) socket.close()
                val keys = session.streamKeys(key.id)
                val input = if (keys == null) socket.getInputStream()
                else ScreenStream.DecryptingInput(socket.getInputStream(), ControlCipher(keys.readKey, keys.writeKey))
                val sealer = keys?.let { ControlCipher(it.readKey, it.writeKey) }
                val output = socket.getOutputStream()
                val header = ByteArray(32)
                while (!closed.get()) {
                    ScreenStream.readFully(input, header)
                    val size = readInt(header, 0)
                    if (size < 32 || size > 16 * 1024 * 1024) throw IOException("remote control message of $size bytes")
                    val payload = ByteArray(size - 32)
                    ScreenStream.readFully(input, payload)
                    messages++
                    if (payload.isNotEmpty()) {
                        @Suppress("UNCHECKED_CAST")
                        (BinaryPlist.decode(payload) as? Map<String, Any?>)?.let { session.remoteControl(key.id, it) }
                    }
                    if (String(header, 4, 4, Charsets.US_ASCII) == "sync") {
                        val reply = ByteArray(32)
                        reply[3] = 32
                        "rply".toByteArray(Charsets.US_ASCII).copyInto(reply, 4)
                        header.copyInto(reply, 12, 12, 20)
                        output.write(sealer?.encrypt(reply) ?: reply)
                        output.flush()
                    }
                }
            } catch (e: Exception) {
                if (!closed.get() && e !is EOFException) {
                    session.debugLog("remote control ${key.id}: ${e.javaClass.simpleName}: ${e.message}", true)
                }
            } finally {
                session.debugLog("remote control ${key.id}: ended messages=$messages", true)
                close()
            }
        }

        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            runCatching { server.close() }
            runCatching { connection?.close() }
        }
    }

    companion object {
        private fun number(value: Any?): Long? = (value as? Number)?.toLong()

        private fun readInt(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xff) shl 24) or ((bytes[offset + 1].toInt() and 0xff) shl 16) or
                ((bytes[offset + 2].toInt() and 0xff) shl 8) or (bytes[offset + 3].toInt() and 0xff)

        /**
         * The format of an audio SETUP entry: a PCM `audioFormat` flag gives rate and channels;
         * otherwise compression type 4 is AAC-LC and 32 is Opus at `sr` / `ch` (48 kHz stereo when
         * absent). The audio type defaults to "default" for main audio and "media" for type 102.
         */
        @JvmStatic
        fun formatOf(type: Int, request: Map<String, Any?>): AudioFormat {
            val flag = number(request["audioFormat"])
            val audioType = request["audioType"] as? String ?: if (type == 102) "media" else "default"
            val payloadType = number(request["ct"])?.toInt() ?: 0
            @Suppress("UNCHECKED_CAST")
            val pcm = (AudioStreamCodec.PCM_FORMAT as Map<Long, kotlin.Pair<Int, Int>>)[flag]
            if (pcm != null) return AudioFormat(AudioCodecKind.LPCM, pcm.first, pcm.second, payloadType, audioType)
            val codec = when (payloadType) {
                32 -> AudioCodecKind.OPUS
                4 -> AudioCodecKind.AAC_LC
                else -> AudioCodecKind.LPCM
            }
            val rate = number(request["sr"])?.toInt() ?: 48000
            val channels = number(request["ch"])?.toInt() ?: 2
            return AudioFormat(codec, rate, channels, payloadType, audioType)
        }
    }
}
