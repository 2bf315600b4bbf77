// Stand-in for the iPhone's AirPlay sender: the phone's side of a CarPlay session with the
// receiver (AirPlaySession) over loopback. It opens the control connection and asks GET /info,
// pair-verifies with an Ed25519 identity and X25519 keys that it makes at start against the
// receiver's public identity, then speaks in encrypted frames: it sets up the session (timing
// port, device id, model) and opens the event channel, whose POST /command requests it answers
// and records (decrypted, with their HID reports); it sets up streams, sends a screen's codec
// packet and a few frames on a screen stream's data port and a few RTP packets of PCM on an audio
// stream's data port (Opus on a call's input stream, whose microphone packets it opens and decodes),
// then RECORD, /feedback every second while it is not [silent], and TEARDOWN.
// While [silent] it sends no feedback and answers no timing request, as a phone that went away.
// It computes none of the receiver's results: its crypto is its own (BouncyCastle), and only the
// binary plist codec is shared with the app.
package com.evvelin.xcertplay.airplay

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The phone's AirPlay sender, connecting to the receiver at [host]:[port]. [receiverPublicKey] is
 * the receiver's Ed25519 public identity as the phone learnt it over iAP2; null takes the `pk` that
 * GET /info names. Each step throws IOException when the receiver refuses it.
 */
class IphoneAirPlaySender @JvmOverloads constructor(
    private val host: InetAddress,
    private val port: Int,
    private val receiverPublicKey: ByteArray? = null,
) : Closeable {
    /** One input report the receiver sent (a `hidSendReport` command). */
    class HidReport(@JvmField val uuid: String, @JvmField val report: ByteArray)

    @JvmField val pairingId: String = UUID.randomUUID().toString().uppercase()
    @JvmField val deviceId: String = ByteArray(6).also { random.nextBytes(it); it[0] = 0x02 }
        .joinToString(":") { "%02X".format(it) }
    @JvmField val model = "iPhone14,5"
    private val identity = Ed25519PrivateKeyParameters(random)

    /** The phone's long-term public key, for a receiver that keeps it as a stored pairing. */
    val publicKey: ByteArray get() = identity.generatePublicKey().encoded

    /** The receiver's GET /info answer and its answer to the session SETUP. */
    @Volatile var info: Map<String, Any?> = emptyMap()
        private set
    @Volatile var sessionReply: Map<String, Any?> = emptyMap()
        private set

    /** Every command the receiver sent on the event channel, decrypted, in order. */
    @JvmField val commands = CopyOnWriteArrayList<Map<String, Any?>>()
    @JvmField val hidReports = CopyOnWriteArrayList<HidReport>()
    /** The microphone frames that came back on input streams and decoded. */
    @JvmField val microphoneFrames = AtomicInteger()

    /** While true, no /feedback goes out and no timing request is answered. */
    @Volatile @JvmField var silent = false
    @Volatile @JvmField var eventChannelClosed = false

    private lateinit var control: Socket
    private val controlLock = Any()
    private var controlFrames: Frames? = null
    private var controlPlain = ByteArray(0)
    private var cseq = 0
    private var shared: ByteArray? = null
    private val url get() = "rtsp://${host.hostAddress}/${sessionId}"
    private val sessionId = (random.nextLong() ushr 1).toString()
    @Volatile private var closed = false
    @Volatile private var feedbackStarted = false
    private var timing: DatagramSocket? = null
    private var events: Socket? = null
    private val screens = ConcurrentHashMap<Int, ScreenOut>()
    private val audio = ConcurrentHashMap<Int, AudioOut>()

    private class ScreenOut(val socket: Socket, val frames: Frames, val width: Int, val height: Int) {
        var sent = 0
    }

    private class AudioOut(
        val socket: DatagramSocket,
        val receiver: InetSocketAddress,
        val key: ByteArray,
        val rate: Int,
        val channels: Int,
        val opus: OpusEncoder?,
    ) {
        val ssrc = random.nextInt()
        var seq = random.nextInt() and 0xffff
        var sample = 0L
        var count = 0L
    }

    /** How the phone shows the car under CarPlay's icon, from what GET /info gave: its label and icon, or its own. */
    fun carIcon(): String {
        val label = info["oemIconLabel"] as? String ?: "CarPlay"
        val icon = (info["oemIcons"] as? List<*>)?.firstOrNull() as? Map<*, *>
            ?: return "\"$label\" with the CarPlay icon"
        return "\"$label\" with its ${icon["widthPixels"]}x${icon["heightPixels"]} icon (${(icon["imageData"] as? ByteArray)?.size} bytes)"
    }

    /** Opens the control connection and asks GET /info; returns the answer. */
    fun connect(): Map<String, Any?> {
        control = Socket(host, port).apply { tcpNoDelay = true }
        info = plist(request("GET", "/info", null, null).body)
        return info
    }

    /** Pair-verify M1 to M4; from then on the control connection speaks in encrypted frames. */
    fun pairVerify() {
        val secret = X25519PrivateKeyParameters(random)
        val mine = secret.generatePublicKey().encoded
        val m2 = tlv8Decode(pairVerifyStep(tlv8Encode(listOf(TYPE_STATE to byteArrayOf(1), TYPE_PUBLIC_KEY to mine))))
        checkState(m2, 2)
        val theirs = m2[TYPE_PUBLIC_KEY]?.takeIf { it.size == 32 } ?: throw IOException("M2 without a public key")
        val secretBytes = ByteArray(32)
        X25519Agreement().apply { init(secret) }.calculateAgreement(X25519PublicKeyParameters(theirs, 0), secretBytes, 0)
        shared = secretBytes
        val sessionKey = derive("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
        val sealed = m2[TYPE_ENCRYPTED_DATA] ?: throw IOException("M2 without encrypted data")
        val sub = tlv8Decode(aead(false, sessionKey, ByteArray(4) + "PV-Msg02".toByteArray(), sealed, ByteArray(0)))
        val receiverId = sub[TYPE_IDENTIFIER] ?: throw IOException("M2 without an identifier")
        (info["pi"] as? String)?.let {
            if (it != String(receiverId, Charsets.UTF_8)) throw IOException("M2 names ${String(receiverId)}, /info names $it")
        }
        val longTerm = receiverPublicKey ?: info["pk"] as? ByteArray ?: throw IOException("no public identity of the receiver")
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(longTerm, 0)) }
        val signed = theirs + receiverId + mine
        verifier.update(signed, 0, signed.size)
        if (!verifier.verifySignature(sub[TYPE_SIGNATURE] ?: ByteArray(0))) throw IOException("M2 signature does not verify")

        val id = pairingId.toByteArray(Charsets.UTF_8)
        val signer = Ed25519Signer().apply { init(true, identity) }
        val mySigned = mine + id + theirs
        signer.update(mySigned, 0, mySigned.size)
        val m3Sub = tlv8Encode(listOf(TYPE_IDENTIFIER to id, TYPE_SIGNATURE to signer.generateSignature()))
        val m3Sealed = aead(true, sessionKey, ByteArray(4) + "PV-Msg03".toByteArray(), m3Sub, ByteArray(0))
        val m4 = tlv8Decode(pairVerifyStep(tlv8Encode(listOf(TYPE_STATE to byteArrayOf(3), TYPE_ENCRYPTED_DATA to m3Sealed))))
        checkState(m4, 4)
        synchronized(controlLock) {
            controlFrames = Frames(
                derive("Control-Salt", "Control-Write-Encryption-Key"),
                derive("Control-Salt", "Control-Read-Encryption-Key"),
            )
        }
    }

    private fun pairVerifyStep(body: ByteArray): ByteArray =
        request("POST", "/pair-verify", body, "application/octet-stream").body

    private fun checkState(items: Map<Int, ByteArray>, state: Int) {
        items[TYPE_ERROR]?.let { throw IOException("pair-verify M$state refused, error ${it.firstOrNull()}") }
        if (items[TYPE_STATE]?.firstOrNull()?.toInt() != state) throw IOException("pair-verify: no M$state")
    }

    /**
     * The session SETUP: opens the timing port, sends it with the phone's id and model, then opens
     * the event channel to the `eventPort` of the answer. Returns the answer.
     */
    fun setupSession(): Map<String, Any?> {
        val clock = DatagramSocket(InetSocketAddress(control.localAddress, 0))
        timing = clock
        Thread({ answerTiming(clock) }, "iphone-timing").apply { isDaemon = true }.start()
        sessionReply = setup(
            linkedMapOf(
                "deviceID" to deviceId,
                "model" to model,
                "name" to "iPhone",
                "osVersion" to "17.5",
                "sourceVersion" to "770.8.1",
                "timingProtocol" to "NTP",
                "timingPort" to clock.localPort,
                "macAddress" to deviceId,
            ),
        )
        val eventPort = (sessionReply["eventPort"] as? Number)?.toInt() ?: throw IOException("SETUP without an eventPort")
        val channel = Socket(host, eventPort).apply { tcpNoDelay = true }
        events = channel
        val frames = Frames(derive("Events-Salt", "Events-Write-Encryption-Key"), derive("Events-Salt", "Events-Read-Encryption-Key"))
        Thread({ answerEvents(channel, frames) }, "iphone-events").apply { isDaemon = true }.start()
        return sessionReply
    }

    /**
     * Sets up screen stream [type] (110 main, 111 cluster), connects to its data port and sends the
     * codec packet of a [width] x [height] picture; returns the stream's connection id.
     */
    @JvmOverloads
    fun setupScreen(type: Int = 110, width: Int = 128, height: Int = 72): Long {
        val id = random.nextLong() ushr 1
        val entry = stream(setup(mapOf("streams" to listOf(linkedMapOf("type" to type, "streamConnectionID" to id)))), type)
        val dataPort = (entry["dataPort"] as? Number)?.toInt() ?: throw IOException("screen SETUP without a dataPort")
        val salt = "DataStream-Salt" + java.lang.Long.toUnsignedString(id)
        val out = ScreenOut(
            Socket(host, dataPort).apply { tcpNoDelay = true },
            Frames(derive(salt, "DataStream-Output-Encryption-Key"), derive(salt, "DataStream-Input-Encryption-Key")),
            width,
            height,
        )
        screens[type] = out
        screenPacket(out, 1, IphoneMediaSamples.avcC(width, height))
        return id
    }

    /** Sends [count] frames (kind 0) on screen stream [type]. */
    @JvmOverloads
    fun sendScreenFrames(count: Int, type: Int = 110) {
        val out = screens[type] ?: throw IllegalStateException("screen $type is not set up")
        repeat(count) { screenPacket(out, 0, IphoneMediaSamples.frame(out.sent++, out.width, out.height)) }
    }

    /** A 128-byte header (payload size and kind, little-endian; the rest zero), then the payload, sealed. */
    private fun screenPacket(out: ScreenOut, kind: Int, payload: ByteArray) {
        val header = ByteArray(128)
        for (i in 0 until 4) header[i] = (payload.size ushr (8 * i)).toByte()
        header[4] = kind.toByte()
        header[5] = (kind ushr 8).toByte()
        synchronized(out) {
            out.socket.getOutputStream().apply {
                write(out.frames.seal(header + payload))
                flush()
            }
        }
    }

    /**
     * Sets up audio stream [type] (100 main, 101 alternate, 102 media) as 48 kHz stereo LPCM with
     * a stream key of the phone's own; returns the stream's connection id. An [input] stream (a
     * call's or Siri's) is 48 kHz mono Opus both ways: the phone opens and decodes the packets that
     * come back on its socket, counting them in [microphoneFrames].
     */
    @JvmOverloads
    fun setupAudio(type: Int = 100, audioType: String = if (type == 102) "media" else "default", input: Boolean = false): Long {
        val id = random.nextLong() ushr 1
        val key = ByteArray(32).also { random.nextBytes(it) }
        val request = linkedMapOf<String, Any?>(
            "type" to type,
            "streamConnectionID" to id,
            "audioType" to audioType,
            "shk" to key,
        )
        if (input) request += mapOf("input" to true, "ct" to OPUS_PAYLOAD, "sr" to 48000, "ch" to 1, "spf" to OPUS_FRAME)
        else request += mapOf("audioFormat" to PCM_48K_STEREO, "spf" to SAMPLES_PER_PACKET)
        val entry = stream(setup(mapOf("streams" to listOf(request))), type)
        val dataPort = (entry["dataPort"] as? Number)?.toInt() ?: throw IOException("audio SETUP without a dataPort")
        val socket = DatagramSocket(InetSocketAddress(control.localAddress, 0))
        val opus = if (input) OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP) else null
        val out = AudioOut(socket, InetSocketAddress(host, dataPort), key, 48000, if (input) 1 else 2, opus)
        audio[type] = out
        if (input) Thread({ hearMicrophone(out) }, "iphone-mic-$type").apply { isDaemon = true }.start()
        return id
    }

    /** Opens each microphone packet with the stream key and decodes its Opus frame. */
    private fun hearMicrophone(out: AudioOut) {
        val decoder = OpusDecoder(48000, 1)
        val packet = DatagramPacket(ByteArray(2000), 2000)
        try {
            while (!closed) {
                packet.setLength(packet.data.size)
                out.socket.receive(packet)
                val data = packet.data.copyOf(packet.length)
                if (data.size < 12 + 16 + 8) continue
                val frame = aead(false, out.key, ByteArray(4) + data.copyOfRange(data.size - 8, data.size), data.copyOfRange(12, data.size - 8), data.copyOfRange(4, 12))
                if (decoder.decode(frame, 0, frame.size, ShortArray(5760), 0, 5760, false) > 0) microphoneFrames.incrementAndGet()
            }
        } catch (_: Exception) {
            // The stream was torn down or the phone closed.
        }
    }

    /**
     * Sends [count] RTP packets of tone on audio stream [type]: the 12-byte header, the PCM sealed
     * with the stream key (the header's timestamp and SSRC as AAD), the tag, and the 8-byte nonce.
     */
    @JvmOverloads
    fun sendAudio(count: Int, type: Int = 100) {
        val out = audio[type] ?: throw IllegalStateException("audio $type is not set up")
        repeat(count) {
            val header = ByteArray(12)
            header[0] = 0x80.toByte()
            header[1] = 0x60
            header[2] = (out.seq ushr 8).toByte(); header[3] = out.seq.toByte()
            for (i in 0 until 4) header[4 + i] = (out.sample ushr (24 - 8 * i)).toByte()
            for (i in 0 until 4) header[8 + i] = (out.ssrc ushr (24 - 8 * i)).toByte()
            val nonceTail = ByteArray(8) { i -> (out.count ushr (8 * i)).toByte() }
            val samples = if (out.opus != null) OPUS_FRAME else SAMPLES_PER_PACKET
            var payload = IphoneMediaSamples.pcm(out.sample, samples, out.rate, out.channels)
            if (out.opus != null) {
                val pcm = ShortArray(samples) { i -> ((payload[2 * i].toInt() shl 8) or (payload[2 * i + 1].toInt() and 0xff)).toShort() }
                val encoded = ByteArray(1275)
                payload = encoded.copyOf(out.opus.encode(pcm, 0, samples, encoded, 0, encoded.size))
            }
            val sealed = aead(true, out.key, ByteArray(4) + nonceTail, payload, header.copyOfRange(4, 12))
            val packet = header + sealed + nonceTail
            out.socket.send(DatagramPacket(packet, packet.size, out.receiver))
            out.seq = (out.seq + 1) and 0xffff
            out.sample += samples
            out.count++
        }
    }

    fun record() {
        request("RECORD", url, null, null)
    }

    /** Posts /feedback every second from now on, skipping the seconds while [silent]. */
    fun startFeedback() {
        if (feedbackStarted) return
        feedbackStarted = true
        Thread({
            try {
                while (!closed) {
                    Thread.sleep(1000)
                    if (!silent && !closed) request("POST", "/feedback", null, null)
                }
            } catch (_: Exception) {
                // The receiver ended the session or we closed: no more feedback.
            }
        }, "iphone-feedback").apply { isDaemon = true }.start()
    }

    /** TEARDOWN of the streams of [types], or of all of them when none are named. */
    fun teardown(vararg types: Int) {
        val body = if (types.isEmpty()) null else BinaryPlist.encode(mapOf("streams" to types.map { mapOf("type" to it) }))
        request("TEARDOWN", url, body, body?.let { BinaryPlist.CONTENT_TYPE })
        val gone = if (types.isEmpty()) screens.keys + audio.keys else types.toSet()
        for (type in gone) {
            screens.remove(type)?.let { runCatching { it.socket.close() } }
            audio.remove(type)?.let { it.socket.close() }
        }
    }

    /**
     * The steps up to streaming: connect, pair-verify, session, one screen and one audio stream with
     * data, RECORD, feedback. The screen's pictures are small, or [atCarSize] the size that /info asks for.
     */
    fun startStreaming(atCarSize: Boolean = false) {
        val display = (connect()["displays"] as? List<*>)?.firstOrNull() as? Map<*, *>
        pairVerify()
        setupSession()
        if (atCarSize && display != null) setupScreen(110, (display["widthPixels"] as Number).toInt(), (display["heightPixels"] as Number).toInt()) else setupScreen()
        sendScreenFrames(3)
        setupAudio()
        sendAudio(5)
        record()
        startFeedback()
    }

    /** The first recorded command of [type], waiting up to [timeoutMs] for it; null if none came. */
    fun awaitCommand(type: String, timeoutMs: Long): Map<String, Any?>? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            commands.firstOrNull { it["type"] == type }?.let { return it }
            if (System.currentTimeMillis() >= end) return null
            Thread.sleep(20)
        }
    }

    /**
     * Waits up to [timeoutMs] for the receiver to end the control connection; true if it did. Meant
     * for a [silent] phone (no request in flight).
     */
    fun awaitEnded(timeoutMs: Long): Boolean {
        synchronized(controlLock) {
            val end = System.currentTimeMillis() + timeoutMs
            val chunk = ByteArray(4096)
            try {
                while (true) {
                    val left = end - System.currentTimeMillis()
                    if (left <= 0) return false
                    control.soTimeout = left.toInt()
                    if (control.getInputStream().read(chunk) < 0) return true
                }
            } catch (_: SocketTimeoutException) {
                return false
            } catch (_: IOException) {
                return true
            } finally {
                runCatching { control.soTimeout = 0 }
            }
        }
    }

    override fun close() {
        closed = true
        screens.values.forEach { runCatching { it.socket.close() } }
        audio.values.forEach { it.socket.close() }
        screens.clear()
        audio.clear()
        runCatching { events?.close() }
        timing?.close()
        if (::control.isInitialized) runCatching { control.close() }
    }

    private fun setup(body: Map<String, Any?>): Map<String, Any?> =
        plist(request("SETUP", url, BinaryPlist.encode(body), BinaryPlist.CONTENT_TYPE).body)

    private fun stream(reply: Map<String, Any?>, type: Int): Map<*, *> =
        (reply["streams"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
            .firstOrNull { (it["type"] as? Number)?.toInt() == type } ?: throw IOException("SETUP of stream $type refused")

    /** One request on the control connection and its answer; IOException unless the status is 200. */
    private fun request(method: String, path: String, body: ByteArray?, contentType: String?): Message {
        synchronized(controlLock) {
            val head = StringBuilder("$method $path RTSP/1.0\r\nCSeq: ${++cseq}\r\nUser-Agent: AirPlay/770.8.1\r\n")
            if (body != null) head.append("Content-Type: $contentType\r\nContent-Length: ${body.size}\r\n")
            head.append("\r\n")
            val wire = head.toString().toByteArray(Charsets.US_ASCII) + (body ?: ByteArray(0))
            val output = control.getOutputStream()
            output.write(controlFrames?.seal(wire) ?: wire)
            output.flush()
            val input = control.getInputStream()
            val chunk = ByteArray(16384)
            while (true) {
                val parsed = Message.parse(controlPlain)
                if (parsed != null) {
                    controlPlain = parsed.second
                    val reply = parsed.first
                    val status = reply.startLine.split(' ').getOrNull(1)
                    if (status != "200") throw IOException("$method $path: ${reply.startLine}")
                    return reply
                }
                val n = input.read(chunk)
                if (n < 0) throw IOException("$method $path: the receiver closed the connection")
                val data = chunk.copyOf(n)
                controlPlain += controlFrames?.open(data) ?: data
            }
        }
    }

    /** Answers the receiver's timing requests (0xd2) with replies (0xd3) while not [silent]. */
    private fun answerTiming(clock: DatagramSocket) {
        val packet = DatagramPacket(ByteArray(128), 128)
        try {
            while (!closed) {
                packet.setLength(128)
                clock.receive(packet)
                if (silent || packet.length < 32 || (packet.data[1].toInt() and 0xff) != 0xd2) continue
                val received = ntpNow()
                val reply = ByteArray(32)
                reply[0] = 0x80.toByte(); reply[1] = 0xd3.toByte(); reply[3] = 7
                packet.data.copyInto(reply, 8, 24, 32)
                received.copyInto(reply, 16)
                ntpNow().copyInto(reply, 24)
                clock.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        } catch (_: IOException) {
            // Closed.
        }
    }

    /** Reads the receiver's POST /command requests, records them and answers each with 200. */
    private fun answerEvents(channel: Socket, frames: Frames) {
        var plain = ByteArray(0)
        val chunk = ByteArray(16384)
        try {
            val input: InputStream = channel.getInputStream()
            while (!closed) {
                val n = input.read(chunk)
                if (n < 0) break
                plain += frames.open(chunk.copyOf(n))
                while (true) {
                    val (message, rest) = Message.parse(plain) ?: break
                    plain = rest
                    val command = if (message.body.isEmpty()) emptyMap() else plist(message.body)
                    if (command["type"] == "hidSendReport") {
                        val params = command["params"] as? Map<*, *>
                        hidReports += HidReport(params?.get("uuid") as? String ?: "", params?.get("hidReport") as? ByteArray ?: ByteArray(0))
                    }
                    commands += command
                    val reply = "RTSP/1.0 200 OK\r\nCSeq: ${message.headers["cseq"] ?: "0"}\r\nContent-Length: 0\r\n\r\n"
                    channel.getOutputStream().apply {
                        write(frames.seal(reply.toByteArray(Charsets.US_ASCII)))
                        flush()
                    }
                }
            }
        } catch (_: Exception) {
            // The receiver closed the channel, or we did.
        } finally {
            eventChannelClosed = true
        }
    }

    /** 32 bytes of HKDF-SHA512 over the pair-verify secret. */
    private fun derive(salt: String, info: String): ByteArray {
        val secret = shared ?: throw IllegalStateException("pair-verify has not run")
        val hkdf = HKDFBytesGenerator(SHA512Digest())
        hkdf.init(HKDFParameters(secret, salt.toByteArray(Charsets.US_ASCII), info.toByteArray(Charsets.US_ASCII)))
        return ByteArray(32).also { hkdf.generateBytes(it, 0, 32) }
    }

    /**
     * The encrypted framing of the control, event and screen connections as the phone writes it:
     * frames of at most 1024 plaintext bytes, each a 2-byte little-endian length (also the AAD),
     * the ChaCha20-Poly1305 ciphertext and its tag; one nonce counter per direction.
     */
    private class Frames(private val writeKey: ByteArray, private val readKey: ByteArray) {
        private var written = 0L
        private var read = 0L
        private var pending = ByteArray(0)

        @Synchronized
        fun seal(data: ByteArray): ByteArray {
            val out = ByteArrayOutputStream()
            var offset = 0
            do {
                val end = minOf(offset + 1024, data.size)
                val length = byteArrayOf((end - offset).toByte(), ((end - offset) ushr 8).toByte())
                out.write(length)
                out.write(aead(true, writeKey, nonce(written++), data.copyOfRange(offset, end), length))
                offset = end
            } while (offset < data.size)
            return out.toByteArray()
        }

        /** The plaintext of the whole frames that [data] completes; the rest waits for more. */
        @Synchronized
        fun open(data: ByteArray): ByteArray {
            pending += data
            val out = ByteArrayOutputStream()
            var offset = 0
            while (pending.size - offset >= 2) {
                val length = (pending[offset].toInt() and 0xff) or ((pending[offset + 1].toInt() and 0xff) shl 8)
                val end = offset + 2 + length + 16
                if (pending.size < end) break
                out.write(aead(false, readKey, nonce(read++), pending.copyOfRange(offset + 2, end), pending.copyOfRange(offset, offset + 2)))
                offset = end
            }
            pending = pending.copyOfRange(offset, pending.size)
            return out.toByteArray()
        }

        private fun nonce(counter: Long) = ByteArray(12).also { for (i in 0 until 8) it[4 + i] = (counter ushr (8 * i)).toByte() }
    }

    /** An RTSP message as read: its first line, its headers (names lowercased) and its body. */
    private class Message(val startLine: String, val headers: Map<String, String>, val body: ByteArray) {
        companion object {
            /** The first whole message of [data] and what follows it; null until one is whole. */
            fun parse(data: ByteArray): kotlin.Pair<Message, ByteArray>? {
                var end = -1
                for (i in 0..data.size - 4) {
                    if (data[i] == '\r'.code.toByte() && data[i + 1] == '\n'.code.toByte() &&
                        data[i + 2] == '\r'.code.toByte() && data[i + 3] == '\n'.code.toByte()
                    ) { end = i; break }
                }
                if (end < 0) return null
                val lines = String(data, 0, end, Charsets.US_ASCII).split("\r\n")
                val headers = lines.drop(1).filter { ':' in it }
                    .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
                val length = headers["content-length"]?.toIntOrNull() ?: 0
                if (data.size < end + 4 + length) return null
                return Message(lines[0], headers, data.copyOfRange(end + 4, end + 4 + length)) to
                    data.copyOfRange(end + 4 + length, data.size)
            }
        }
    }

    companion object {
        private const val TYPE_IDENTIFIER = 1
        private const val TYPE_PUBLIC_KEY = 3
        private const val TYPE_ENCRYPTED_DATA = 5
        private const val TYPE_STATE = 6
        private const val TYPE_ERROR = 7
        private const val TYPE_SIGNATURE = 10

        /** The LPCM format flag of 48 kHz stereo. */
        private const val PCM_48K_STEREO = 32768L
        private const val SAMPLES_PER_PACKET = 352
        /** The RTP payload type the receiver reads as Opus, and one 20 ms frame at 48 kHz. */
        private const val OPUS_PAYLOAD = 32
        private const val OPUS_FRAME = 960

        private val random = SecureRandom()

        @Suppress("UNCHECKED_CAST")
        private fun plist(body: ByteArray): Map<String, Any?> =
            BinaryPlist.decode(body) as? Map<String, Any?> ?: throw IOException("answer is not a plist dictionary")

        private fun aead(encrypt: Boolean, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray): ByteArray {
            val cipher = ChaCha20Poly1305()
            cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
            val out = ByteArray(cipher.getOutputSize(input.size))
            val n = cipher.processBytes(input, 0, input.size, out, 0)
            cipher.doFinal(out, n)
            return out
        }

        /** TLV8 with values over 255 bytes split into fragments of one type. */
        private fun tlv8Encode(items: List<kotlin.Pair<Int, ByteArray>>): ByteArray {
            val out = ByteArrayOutputStream()
            for ((type, value) in items) {
                var offset = 0
                do {
                    val n = minOf(255, value.size - offset)
                    out.write(type); out.write(n); out.write(value, offset, n)
                    offset += n
                } while (offset < value.size)
            }
            return out.toByteArray()
        }

        /** TLV8 read into type -> value, fragments of one type joined. */
        private fun tlv8Decode(data: ByteArray): Map<Int, ByteArray> {
            val out = LinkedHashMap<Int, ByteArray>()
            var offset = 0
            var lastFull = -1
            while (offset + 2 <= data.size) {
                val type = data[offset].toInt() and 0xff
                val n = data[offset + 1].toInt() and 0xff
                if (offset + 2 + n > data.size) throw IOException("TLV8 cut short")
                val value = data.copyOfRange(offset + 2, offset + 2 + n)
                out[type] = if (type == lastFull) out.getValue(type) + value else value
                lastFull = if (n == 255) type else -1
                offset += 2 + n
            }
            return out
        }

        private fun ntpNow(): ByteArray {
            val millis = System.currentTimeMillis()
            val seconds = millis / 1000 + 2208988800L
            val fraction = ((millis % 1000) shl 32) / 1000
            return ByteArray(8) { i -> ((if (i < 4) seconds else fraction) ushr (24 - 8 * (i % 4))).toByte() }
        }
    }
}
