package com.evvelin.xcertplay.media

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import com.evvelin.xcertplay.airplay.AirPlayCrypto
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.MicrophoneConfig
import com.evvelin.xcertplay.airplay.MicrophoneCounters
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusMode
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.Random
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Sends the car's microphone to the phone for one microphone stream: records with the first
 * source and rate of the capture plan that opens, resamples to the stream's rate, levels the
 * voice, encodes 20 ms frames (Opus, or big-endian LPCM) and sends each as an RTP packet over UDP,
 * its payload sealed with the stream's key when it has one.
 */
class MicrophoneUplink(
    @JvmField val config: MicrophoneConfig,
    private val settings: MicrophoneTuning.Settings,
    private val sink: AndroidMediaSink,
) {
    @Volatile @JvmField var running = false

    /** RTP sequence and timestamp and the sealing nonce, counted per uplink. */
    @JvmField val counters = MicrophoneCounters()

    private val type = config.audioType
    /**
     * Opus is encoded at 48 kHz whatever rate the stream names (an Opus decoder plays any encoder
     * rate, and the Opus RTP clock runs at 48 kHz); LPCM goes at the stream's rate.
     */
    private val streamRate = if (config.format.codec == AudioCodecKind.OPUS) OPUS_RATE else config.format.sampleRate
    private val ssrc = Random().nextInt()
    private val gain = MicrophoneGain(settings.maxGainDb)
    private val level = MicrophoneLevel()
    private var closed = false
    private var record: AudioRecord? = null
    private var encoder: MicrophoneOpusEncoder? = null
    private var socket: DatagramSocket? = null
    private var thread: Thread? = null
    private val effects = ArrayList<AudioEffect>()
    private var sendFailures = 0
    private var encodeEmpty = 0

    /**
     * Opens the recorder, the encoder and the socket and starts sending. False, with an AU-MIC
     * report, when one of them cannot be had.
     */
    @Synchronized
    fun start(): Boolean {
        if (running) return true
        if (closed) return false
        val plan = plan()
        if (plan.isEmpty()) {
            fail("AU-MIC-NONE", "no capture rate is supported")
            return false
        }
        val label = VideoDecoderExternalSyntheticLambda2(7)
        report("Audio: microphone plan type=$type ${plan.joinToString(" ") { label.invoke(it).toString() }}")
        var opened: AudioRecord? = null
        var chosen: MicrophoneCapturePlan.Attempt? = null
        for (attempt in plan) {
            val recorder = openRecord(attempt) ?: continue
            opened = recorder
            chosen = attempt
            break
        }
        if (opened == null || chosen == null) {
            fail("AU-MIC-INIT", "no source and rate could be opened: ${plan.joinToString(" ") { label.invoke(it).toString() }}")
            return false
        }
        record = opened
        val codecLabel: String
        if (config.format.codec == AudioCodecKind.OPUS) {
            val built = try {
                openEncoder()
            } catch (t: Throwable) {
                fail("AU-MIC-ENCODER", "rate=$streamRate ${t.javaClass.simpleName}: ${t.message}")
                release()
                return false
            }
            encoder = built
            codecLabel = "opus-" + built.label
        } else if (config.format.codec == AudioCodecKind.LPCM) {
            codecLabel = "pcm"
        } else {
            fail("AU-MIC-ENCODER", "codec ${config.format.codec} cannot be sent")
            release()
            return false
        }
        socket = try {
            DatagramSocket().also { it.connect(config.remote) }
        } catch (t: Throwable) {
            fail("AU-MIC-SOCKET", "${config.remote} ${t.javaClass.simpleName}: ${t.message}")
            release()
            return false
        }
        val sessionId = opened.audioSessionId
        val aec = attach("aec", AcousticEchoCanceler.isAvailable()) { AcousticEchoCanceler.create(sessionId) }
        val ns = attach("ns", NoiseSuppressor.isAvailable()) { NoiseSuppressor.create(sessionId) }
        val effectsSkipped = aec != "on" || ns != "on"
        try {
            opened.startRecording()
        } catch (t: Throwable) {
            // Reported as busy below.
        }
        if (opened.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            fail("AU-MIC-BUSY", "recording did not start source=${chosen.source} rate=${chosen.rate}")
            release()
            return false
        }
        report(AudioSessionLine.micStart(type, codecLabel, aec, streamRate, chosen.rate, chosen.source, effectsSkipped, ns))
        running = true
        val capture = chosen
        thread = Thread({ send(opened, capture) }, "mic-$type").also {
            it.isDaemon = true
            it.start()
        }
        return true
    }

    /** Stops sending; the sending thread releases the recorder, encoder and socket. */
    fun close() {
        val sending: Thread?
        synchronized(this) {
            if (closed) return
            closed = true
            running = false
            sending = thread
        }
        if (sending == null) {
            synchronized(this) { release() }
        } else {
            sending.interrupt()
        }
    }

    /**
     * Sources times rates. "auto" tries the voice-communication source (with the platform's echo
     * cancelling) first for calls and the voice-recognition source first for Siri; a named source
     * falls back to the plain microphone. The stream's own rate comes first among the rates the
     * unit can capture.
     */
    private fun plan(): List<MicrophoneCapturePlan.Attempt> {
        @Suppress("UNCHECKED_CAST")
        val named = (MicrophoneTuning.SOURCES as Map<String, Int>)[settings.source]
        val sources = when {
            named != null -> listOf(named, MediaRecorder.AudioSource.MIC).distinct()
            type == "telephony" -> listOf(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC,
            )
            else -> listOf(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.MIC,
            )
        }
        val supported = AudioCapabilities.current().captureRates ?: listOf(streamRate)
        val rates = if (streamRate in supported) listOf(streamRate) + (supported - streamRate) else supported
        return sources.flatMap { source -> rates.map { rate -> MicrophoneCapturePlan.Attempt(source, rate) } }
    }

    private fun openRecord(attempt: MicrophoneCapturePlan.Attempt): AudioRecord? {
        val minimum = AudioRecord.getMinBufferSize(attempt.rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minimum <= 0) return null
        // Room for 80 ms, so a late read does not lose audio.
        val size = maxOf(minimum, attempt.rate / 1000 * 80 * 2)
        return try {
            val recorder = AudioRecord(attempt.source, attempt.rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            if (recorder.state == AudioRecord.STATE_INITIALIZED) {
                recorder
            } else {
                recorder.release()
                null
            }
        } catch (t: Throwable) {
            // No RECORD_AUDIO permission or an unsupported source.
            null
        }
    }

    private fun openEncoder(): MicrophoneOpusEncoder {
        val opus = OpusEncoder(streamRate, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        opus.complexity = settings.complexity
        if (settings.bitrate > 0) opus.bitrate = settings.bitrate
        (MicrophoneTuning.MODES as Map<*, *>)[settings.opusMode]?.let { opus.forceMode = it as OpusMode }
        return SoftwareOpusEncoder(opus)
    }

    private fun attach(name: String, available: Boolean, create: () -> AudioEffect?): String {
        if (!available) return "unavailable"
        return try {
            val effect = create() ?: return "unavailable"
            effect.setEnabled(true)
            effects += effect
            "on"
        } catch (t: Throwable) {
            report("Audio: microphone $name could not be attached: ${t.javaClass.simpleName}")
            "failed"
        }
    }

    private fun send(recorder: AudioRecord, capture: MicrophoneCapturePlan.Attempt) {
        val resampler = MonoResampler(capture.rate, streamRate)
        // 10 ms per read, 20 ms per frame.
        val buffer = ByteArray(maxOf(2, capture.rate / 100 * 2))
        val frameSamples = streamRate / 50
        val frame = ByteArray(frameSamples * 2)
        var filled = 0
        try {
            while (running) {
                val read = recorder.read(buffer, 0, buffer.size)
                if (read < 0) {
                    fail("AU-MIC-READ", "AudioRecord.read returned $read")
                    break
                }
                if (read == 0) continue
                val resampled = resampler.process(read, buffer)
                val data = resampled.first as ByteArray
                val length = resampled.second as Int
                var offset = 0
                while (offset < length) {
                    val take = minOf(frame.size - filled, length - offset)
                    System.arraycopy(data, offset, frame, filled, take)
                    filled += take
                    offset += take
                    if (filled == frame.size) {
                        sendFrame(frame, frameSamples)
                        filled = 0
                    }
                }
            }
        } catch (t: Throwable) {
            if (running) fail("AU-MIC-READ", "${t.javaClass.simpleName}: ${t.message}")
        } finally {
            running = false
            synchronized(this) {
                closed = true
                release()
            }
            report("Audio session stop mic type=$type sequence=${counters.sequence} sendFailures=$sendFailures")
        }
    }

    private fun sendFrame(pcm: ByteArray, samples: Int) {
        applyGain(pcm)
        level.add(pcm)?.let { report("Audio: microphone level type=$type $it gainDb=${"%.1f".format(java.util.Locale.US, gain.gainDb)}") }
        val payloads: List<ByteArray> = encoder?.let { enc ->
            @Suppress("UNCHECKED_CAST")
            val packets = enc.encode(pcm) as List<ByteArray>
            if (packets.isEmpty() && encodeEmpty++ == 0) report("Audio: microphone encoder gave no packet for $samples samples")
            packets
        } ?: listOf(swapByteOrder(pcm))
        val out = socket ?: return
        for (payload in payloads) {
            val packet = rtpPacket(config.format.payloadType, counters, ssrc, payload, config.key)
            try {
                out.send(DatagramPacket(packet, packet.size))
            } catch (t: Throwable) {
                if (sendFailures++ == 0) report("Audio: microphone send failed type=$type ${t.javaClass.simpleName}: ${t.message}")
            }
        }
        counters.timestamp += samples
    }

    /**
     * Levels the voice towards TARGET_DBFS within 0..maxGainDb: the gain drops at once when the
     * voice gets loud and rises by at most 0.5 dB a frame; frames quieter than -70 dBFS hold it.
     */
    private fun applyGain(pcm: ByteArray) {
        val samples = pcm.size / 2
        if (samples == 0) return
        var squares = 0.0
        for (i in 0 until samples) {
            val s = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toShort().toDouble()
            squares += s * s
        }
        val rms = sqrt(squares / samples)
        val dbfs = if (rms <= 0.0) -96.0 else (20.0 * log10(rms / 32768.0)).coerceAtLeast(-96.0)
        gain.levelDbfs = if (gain.levelDbfs.isNaN()) dbfs else gain.levelDbfs * 0.9 + dbfs * 0.1
        if (dbfs > -70.0) {
            val wanted = (TARGET_DBFS - gain.levelDbfs).coerceIn(0.0, maxOf(0.0, gain.maxGainDb))
            gain.gainDb = if (wanted < gain.gainDb) wanted else gain.gainDb + minOf(0.5, wanted - gain.gainDb)
        }
        gain.appliedLinear = 10.0.pow(gain.gainDb / 20)
        if (gain.appliedLinear == 1.0) return
        for (i in 0 until samples) {
            val s = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toShort()
            val scaled = (s * gain.appliedLinear).toInt().coerceIn(-32768, 32767)
            pcm[2 * i] = scaled.toByte()
            pcm[2 * i + 1] = (scaled shr 8).toByte()
        }
    }

    private fun release() {
        for (effect in effects) {
            try {
                effect.release()
            } catch (_: Throwable) {
            }
        }
        effects.clear()
        record?.let {
            try {
                it.stop()
            } catch (_: Throwable) {
            }
            it.release()
        }
        record = null
        encoder?.close()
        encoder = null
        socket?.close()
        socket = null
    }

    private fun fail(code: String, message: String) {
        report("Audio session fail mic type=$type code=$code $message")
    }

    private fun report(line: String) {
        try {
            sink.onAudioDiagnostic.invoke(line)
        } catch (_: Throwable) {
        }
    }

    internal companion object {
        const val TARGET_DBFS = -20.0
        const val OPUS_RATE = 48000

        /**
         * 16-bit samples with their two bytes swapped: the device's little-endian LPCM into network
         * byte order and back (a trailing odd byte is dropped).
         */
        fun swapByteOrder(pcm: ByteArray): ByteArray {
            val out = ByteArray(pcm.size and 1.inv())
            var i = 0
            while (i + 1 < pcm.size) {
                out[i] = pcm[i + 1]
                out[i + 1] = pcm[i]
                i += 2
            }
            return out
        }

        /**
         * One RTP packet (version 2, no marker) for the payload, and the counters move on. With a
         * key, the payload is sealed with ChaCha20-Poly1305 over the nonce counter, with the
         * timestamp and SSRC as associated data, and the eight nonce bytes follow the tag.
         */
        fun rtpPacket(payloadType: Int, counters: MicrophoneCounters, ssrc: Int, payload: ByteArray, key: ByteArray?): ByteArray {
            val header = ByteArray(12)
            header[0] = 0x80.toByte()
            header[1] = (payloadType and 0x7f).toByte()
            val sequence = counters.sequence and 0xffff
            header[2] = (sequence shr 8).toByte()
            header[3] = sequence.toByte()
            for (i in 0 until 4) header[4 + i] = (counters.timestamp ushr (24 - 8 * i)).toByte()
            for (i in 0 until 4) header[8 + i] = (ssrc ushr (24 - 8 * i)).toByte()
            counters.sequence = (counters.sequence + 1) and 0xffff
            if (key == null) return header + payload
            val nonce = AirPlayCrypto.nonce64(counters.nonce)
            counters.nonce++
            val sealed = AirPlayCrypto.chachaSeal(key, nonce, payload, header.copyOfRange(4, 12))
            return header + sealed + nonce.copyOfRange(4, 12)
        }
    }
}
