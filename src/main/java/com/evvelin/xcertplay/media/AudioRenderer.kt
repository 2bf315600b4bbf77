/*
 * Frames handed to offer wait in a bounded queue until the renderer thread, started by the caller,
 * takes them out in play. That thread picks a decoder, plans the track buffer and start point,
 * opens an AudioTrack (falling back to the music stream if needed) and registers it with the
 * shared coordinator. It then loops: poll for a frame, decode it, start or pause playback around a
 * byte target, write the PCM, retry refused focus and log stats every few seconds. The
 * coordinator's maps and gains are shared with other renderers and touched only while holding its
 * monitor. The running flag is read across threads; close clears it and interrupts the thread,
 * whose finally block unregisters and frees the track and decoder.
 */
package com.evvelin.xcertplay.media

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import com.evvelin.xcertplay.airplay.AudioCodecKind
import com.evvelin.xcertplay.airplay.AudioFormat
import com.evvelin.xcertplay.compat.AudioCompat
import com.evvelin.xcertplay.compat.CodecAvailability
import com.evvelin.xcertplay.compat.MediaCodecCompat
import com.evvelin.xcertplay.compat.RealApi
import com.renbedor.v11.LinkDiagnostics
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Plays one CarPlay audio stream: decodes its frames (LPCM, AAC-LC or Opus) on [thread] and writes
 * the PCM to one AudioTrack. The track is registered with the focus coordinator under the stream's
 * channel (media, phone, assistant or navigation), so focus and ducking follow the active streams.
 * Frames come in through [offer]; [close] ends the thread, which releases the track.
 */
class AudioRenderer(
    @JvmField val format: AudioFormat,
    private val advancedMapping: Boolean,
    private val focusEnabled: Boolean,
    private val mediaChannel: Int,
    private val navigationChannel: Int,
    private val coordinator: AudioFocusCoordinator,
    private val mediaBufferMillis: Int,
    private val report: (String) -> Any?,
    private val callOnMedia: Boolean,
    private val softwareOpusDecoder: Boolean,
) {
    /** Set by whoever starts [thread]; a thread can be started once. */
    @Volatile @JvmField var started = false

    /** False once closed; the write guard stops retrying then. */
    @Volatile @JvmField var running = true

    /** Encoded frames waiting for the renderer thread. */
    @JvmField val queue = LinkedBlockingQueue<ByteArray>()

    /**
     * Runs play; it is named after the stream's audio type so log and thread dumps tell the
     * streams apart.
     */
    @JvmField val thread = Thread({ play() }, "audio-${format.audioType}")

    /** Writes the track took nothing in the current stats window. */
    @Volatile @JvmField var zeroWritesThisWindow = 0

    /** Longest write of the current stats window, in ms. */
    @Volatile @JvmField var maxWriteMs = 0L

    /** Stream, usage and mapping of the track, for log lines. */
    @Volatile @JvmField var routeSummary = "none"

    /**
     * Set by play once a track is open and back to null when it is released, so other threads see
     * null before start and after the end.
     */
    @Volatile @JvmField var track: AudioTrack? = null

    /**
     * A missing type becomes "unknown", which select maps through its else branch to the media
     * channel.
     */
    private val type = format.audioType ?: "unknown"

    /** Focus channel and output stream of this audio type. */
    @JvmField val selection: AudioChannelSelection = select(type)

    /**
     * Decides in attributes whether the track gets a usage and content type or only a legacy
     * stream type.
     */
    private val mapping =
        if (advancedMapping) AudioChannelMappingMode.AUTOMOTIVE_BUS else AudioChannelMappingMode.MOBILE_COMPATIBLE

    init {
        // Has to be set before the thread is started; the init block runs before any caller can
        // start it.
        thread.isDaemon = true
    }

    /** Queues one encoded frame; above [MAX_QUEUED] frames the oldest is dropped. */
    fun offer(frame: ByteArray) {
        // After close or a failed start, frames are silently dropped.
        if (!running) return
        // Makes room before adding: with 200 frames queued, one is polled and the new one brings
        // the count back to 200.
        while (queue.size >= MAX_QUEUED) queue.poll()
        queue.offer(frame)
    }

    /** Reports a failure with its code, for example AU-OUT-STALLED. */
    fun fail(code: String, message: String) {
        // Goes through say, so a failing report callback cannot end the renderer thread.
        say("Audio session fail out type=$type code=$code $message")
    }

    fun close() {
        // Idempotent; the interrupt wakes the thread out of its poll, and the write loop also
        // stops on the cleared flag.
        if (!running) return
        running = false
        thread.interrupt()
    }

    private fun say(line: String) {
        // Any Throwable from the report callback is swallowed, since say is called from finally
        // blocks and error paths.
        try {
            report(line)
        } catch (_: Throwable) {
        }
    }

    private fun select(type: String): AudioChannelSelection {
        // A positive configured channel replaces the music stream for media, and for calls when
        // they play on media.
        val musicStream = if (mediaChannel > 0) mediaChannel else AudioManager.STREAM_MUSIC
        // Matching is case-insensitive, so "Telephony" and "telephony" both pick the phone
        // channel; unknown types fall back to media.
        return when (type.lowercase()) {
            "media" -> AudioChannelSelection(AudioChannel.MEDIA, AudioContentType.MUSIC, musicStream)
            // Calls use the voice-call stream unless they were moved to the media path.
            "telephony" -> AudioChannelSelection(
                AudioChannel.PHONE, AudioContentType.SPEECH,
                if (callOnMedia) musicStream else AudioManager.STREAM_VOICE_CALL,
            )
            "speechrecognition" -> AudioChannelSelection(AudioChannel.ASSISTANT, AudioContentType.SPEECH, AudioManager.STREAM_MUSIC)
            // Navigation prompts and alerts play over the car's own sound.
            "default", "alert" -> AudioChannelSelection(
                AudioChannel.NAVIGATION, AudioContentType.SPEECH,
                if (navigationChannel > 0) navigationChannel else AudioManager.STREAM_MUSIC,
            )
            else -> AudioChannelSelection(AudioChannel.MEDIA, AudioContentType.MUSIC, musicStream)
        }
    }

    private fun attributes(streamType: Int): AudioAttributes? {
        // AudioAttributes exists from API 21 on; with null, openTrack uses the legacy stream-type
        // constructor.
        if (RealApi.SDK_INT < 21) return null
        val builder = AudioAttributes.Builder()
        if (mapping == AudioChannelMappingMode.AUTOMOTIVE_BUS) {
            // The usage follows the channel already chosen by select, not the stream, so a stream
            // fallback keeps the same usage.
            val usage = when (selection.channel) {
                AudioChannel.MEDIA -> AudioAttributes.USAGE_MEDIA
                AudioChannel.PHONE ->
                    if (callOnMedia) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION
                AudioChannel.ASSISTANT ->
                    if (RealApi.SDK_INT >= 26) AudioAttributes.USAGE_ASSISTANT
                    else AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
                AudioChannel.NAVIGATION -> AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
            }
            builder.setUsage(usage).setContentType(
                if (selection.contentType == AudioContentType.MUSIC) AudioAttributes.CONTENT_TYPE_MUSIC
                else AudioAttributes.CONTENT_TYPE_SPEECH,
            )
        } else {
            // In the compatible mapping only the stream type is given and the system derives the
            // usage from it.
            builder.setLegacyStreamType(streamType)
        }
        return builder.build()
    }

    /**
     * Records the attributes and stream actually used, which can differ from the selection after
     * the music-stream fallback.
     */
    private class Output(val track: AudioTrack, val attributes: AudioAttributes?, val streamType: Int)

    /**
     * Returns null rather than throwing for any failure, so play can try the music stream next.
     */
    private fun openTrack(streamType: Int, rate: Int, channels: Int, bufferBytes: Int): Output? {
        val mask = if (channels == 1) android.media.AudioFormat.CHANNEL_OUT_MONO else android.media.AudioFormat.CHANNEL_OUT_STEREO
        val attrs = attributes(streamType)
        return try {
            @Suppress("DEPRECATION")
            val created = if (attrs != null) {
                val pcm = android.media.AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setChannelMask(mask)
                    .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                    .build()
                AudioTrack(attrs, pcm, bufferBytes, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
            } else {
                AudioTrack(streamType, rate, mask, android.media.AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM)
            }
            // A constructor can return a track that never initialised; it is released at once so
            // its resources are not held.
            if (created.state != AudioTrack.STATE_INITIALIZED) {
                created.release()
                null
            } else {
                Output(created, attrs, streamType)
            }
        } catch (t: Throwable) {
            null
        }
    }

    /** Where playback starts and how big the track's buffer is; only media waits for a cushion. */
    private fun plan(rate: Int, frameBytes: Int, minimumBytes: Int): MediaAudioBuffer.Plan {
        // Speech channels start on the first write; for example 48 kHz stereo gives 48000 × 4 × 80
        // / 1000 = 15360 bytes, unless the minimum is bigger.
        if (selection.channel != AudioChannel.MEDIA) {
            return MediaAudioBuffer.Plan(maxOf(minimumBytes, rate * frameBytes * SPEECH_BUFFER_MS / 1000), 0)
        }
        // Automatic (-1) is the repaired stream's own start; without one it falls back to 300 ms.
        val startMs = MediaAudioBuffer.sanitize(MusicRecoverySession.selectStart(format, mediaBufferMillis))
        // For example 300 ms at 44100 Hz stereo is 44100 × 4 × 300 / 1000 = 52920 bytes before
        // play starts.
        val target = rate * frameBytes * startMs / 1000
        val capacity = MusicRecoverySession.capacity(format, AdaptiveMusicBuffer.capacityBytes(minimumBytes, target), rate)
        say("Audio: music output plan ${if (mediaBufferMillis < 0) "automatic" else "$mediaBufferMillis ms"}: starts after $startMs ms ($target bytes), track buffer $capacity bytes")
        // The start point is kept at least one frame below the track's capacity and never
        // negative, so it is reached before the buffer is full.
        return MediaAudioBuffer.Plan(capacity, minOf(target, capacity - frameBytes).coerceAtLeast(0))
    }

    private fun play() {
        // A decoder that cannot be built ends the thread before any track exists; clearing running
        // makes offer drop later frames.
        val decoder = try {
            openDecoder()
        } catch (t: Throwable) {
            fail("AU-OUT-DECODER", "codec=${format.codec} rate=${format.sampleRate} ch=${format.channels} ${t.javaClass.simpleName}: ${t.message}")
            running = false
            return
        }
        // Rate and channels come from the decoder, not the format, because hardware Opus puts out
        // 48 kHz whatever the input rate.
        val rate = decoder.rate
        val channels = decoder.channels
        // 16-bit PCM: two bytes per sample per channel, so one stereo frame is 4 bytes.
        val frameBytes = channels * 2
        val mask = if (channels == 1) android.media.AudioFormat.CHANNEL_OUT_MONO else android.media.AudioFormat.CHANNEL_OUT_STEREO
        // getMinBufferSize returns a negative error code for unsupported parameters; the fallback
        // is 100 ms, e.g. 48000 × 4 / 10 = 19200 bytes.
        val minimumBytes = AudioTrack.getMinBufferSize(rate, mask, android.media.AudioFormat.ENCODING_PCM_16BIT)
            .let { if (it > 0) it else rate * frameBytes / 10 }
        val plan = plan(rate, frameBytes, minimumBytes)
        var output = openTrack(selection.streamType, rate, channels, plan.trackBufferBytes)
        // The retry is skipped when the first attempt already used the music stream, since it
        // would fail the same way.
        if (output == null && selection.streamType != AudioManager.STREAM_MUSIC) {
            output = openTrack(AudioManager.STREAM_MUSIC, rate, channels, plan.trackBufferBytes)
            if (output != null) {
                fail("AU-OUT-STREAM-FALLBACK", "stream ${selection.streamType} refused; playing on the music stream")
            }
        }
        if (output == null) {
            fail("AU-OUT-TRACK", "no AudioTrack for stream=${selection.streamType} rate=$rate ch=$channels buffer=${plan.trackBufferBytes}")
            decoder.close()
            running = false
            return
        }
        val out = output.track
        // Published before registering, so readers of track see it as soon as the coordinator
        // holds it.
        track = out
        routeSummary = "stream=${output.streamType} usage=${output.attributes?.usage ?: "legacy"} mapping=$mapping"
        register(output)
        val startNs = System.nanoTime()
        say(AudioSessionLine.outStart(type, format.codec.name, rate, channels, decoder.label, routeSummary, coordinator.describe(selection.channel)))
        val progress = AudioBufferProgress(frameBytes)
        // Counted in total bytes written since start, so after a refill it is raised above what is
        // already written.
        var startTarget = plan.startBytes.toLong()
        var playing = false
        var refills = 0
        // Time and written-byte count at the last dry point; the tail-play check compares against
        // both.
        var dryNs = 0L
        var dryWritten = 0L
        var windowStartNs = startNs
        var windowFrames = 0
        // Baseline so every stats line reports underruns since this track opened rather than the
        // track's raw counter.
        val underrunBase = AudioStatsDiagnostics.readUnderruns(out, RealApi.SDK_INT)
        var ended = "closed"
        try {
            while (running) {
                val frame = try {
                    // The short timeout keeps the dry check, focus retry and stats running even
                    // when no frames arrive.
                    queue.poll(POLL_MS, TimeUnit.MILLISECONDS)
                } catch (e: InterruptedException) {
                    break
                }
                val now = System.nanoTime()
                if (frame == null) {
                    // Nothing came in: a media track that has played everything it had ran dry.
                    if (playing && selection.channel == AudioChannel.MEDIA && progress.writtenBytes > 0 &&
                        progress.queuedBytes(out.playbackHeadPosition) == 0L
                    ) {
                        say("Audio: refilling after the track ran dry audioType=$type written=${progress.writtenBytes} closeRequested=${!running}")
                        LinkDiagnostics.mediaUnderrun(this)
                        // Pausing stops the head so the next start target can collect a new
                        // cushion before sound resumes.
                        out.pause()
                        playing = false
                        refills++
                        dryNs = now
                        dryWritten = progress.writtenBytes
                        // The new target is the bytes written when the track went dry plus a
                        // refill amount that grows with the refill count passed in.
                        startTarget = dryWritten + MusicRecoverySession.refill(format, out, refills,
                            AdaptiveMusicBuffer.refillBytes(out, channels, plan.startBytes, minimumBytes), rate)
                    } else if (!playing && progress.writtenBytes > dryWritten && now - dryNs >= MusicRecoverySession.tailWait(format, refills, Long.MAX_VALUE)) {
                        // A refill that no more audio fills plays its tail once the wait is over.
                        out.play()
                        playing = true
                    }
                } else {
                    // Counts frames received, including ones that decode to nothing yet.
                    windowFrames++
                    val pcm = decoder.decode(frame)
                    // A MediaCodec decoder can return nothing while its output lags behind its
                    // input.
                    if (pcm.isNotEmpty()) {
                        // The frame about to be written counts: with target 52920, 52000 written
                        // and 1024 new bytes, 53024 ≥ 52920 so play starts first.
                        if (!playing && progress.writtenBytes + pcm.size >= startTarget) {
                            out.play()
                            playing = true
                        }
                        if (!write(out, pcm, progress)) {
                            ended = "write failed"
                            break
                        }
                        // Passes frames written and the track's head position to the recovery
                        // session after every non-empty write.
                        MusicRecoverySession.playbackHead(format, progress.writtenBytes / frameBytes, out.playbackHeadPosition, playing)
                    }
                }
                // Non-media channels always retry refused focus; media retries only when focus
                // handling is enabled.
                if (focusEnabled || selection.channel != AudioChannel.MEDIA) {
                    if (coordinator.machine.retryIfRefused(SystemClock.uptimeMillis())) restoreGain()
                }
                // Windows are measured on nanoTime, so a line comes out at most once every 5 s
                // while the loop runs.
                if (now - windowStartNs >= STATS_WINDOW_NS) {
                    stats(windowStartNs, windowFrames, out, underrunBase, startNs, false)
                    windowStartNs = now
                    windowFrames = 0
                }
            }
        } catch (t: Throwable) {
            // Any other exception ends playback and is reported under the write code with its
            // class and message.
            ended = "${t.javaClass.simpleName}: ${t.message}"
            fail("AU-OUT-WRITE", "renderer ended: $ended")
        } finally {
            // Runs on every exit path; the last stats line is marked ended, then the track leaves
            // the coordinator before it is released.
            stats(windowStartNs, windowFrames, out, underrunBase, startNs, true)
            unregister(out)
            // Pause, flush and stop may throw on a dead track; their errors are ignored so release
            // still runs.
            try {
                out.pause()
                out.flush()
                out.stop()
            } catch (_: Throwable) {
            }
            out.release()
            track = null
            decoder.close()
            // Also set here so frames offered after a write failure or exception are dropped.
            running = false
            say("Audio session stop out type=$type reason=$ended")
        }
    }

    /** Writes all of [pcm]; false when the track is dead. */
    private fun write(out: AudioTrack, pcm: ByteArray, progress: AudioBufferProgress): Boolean {
        var offset = 0
        // Stops early once closed, so close is not held up by a track that takes data slowly.
        while (offset < pcm.size && running) {
            val t0 = System.nanoTime()
            val written = AudioWriteGuard.write(this, out, pcm, offset, pcm.size - offset)
            // Each call's duration feeds maxWriteMs, which stats logs and resets per window.
            val ms = (System.nanoTime() - t0) / 1_000_000
            if (ms > maxWriteMs) maxWriteMs = ms
            // A negative result is an AudioTrack error code; returning false makes play end and
            // release the track.
            if (written < 0) {
                fail("AU-OUT-WRITE", "AudioTrack.write returned $written; a new renderer starts with the next audio")
                return false
            }
            // Zero means stopped or stalled; the rest of this frame is dropped.
            if (written == 0) return true
            // Partial writes move the offset on; writtenBytes counts only accepted bytes, which
            // the start and dry checks rely on.
            offset += written
            progress.writtenBytes += written
        }
        return true
    }

    private fun stats(windowStartNs: Long, frames: Int, out: AudioTrack, underrunBase: Int, startNs: Long, ended: Boolean) {
        val line = StringBuilder("audio stats audioType=").append(type)
            .append(" windowStartNs=").append(windowStartNs)
            .append(" frames=").append(frames)
            .append(" maxWriteMs=").append(maxWriteMs)
            .append(" zeroWrites=").append(zeroWritesThisWindow)
            .append(" underruns=").append(AudioStatsDiagnostics.underrunDelta(AudioStatsDiagnostics.readUnderruns(out, RealApi.SDK_INT), underrunBase))
            .append(" queue=").append(queue.size)
            .append(" ended=").append(ended)
        // The session summary takes running, so the final line shows whether close was requested.
        AudioStatsDiagnostics.appendSession(line, startNs, running)
        say(line.toString())
        // Reset after each line, so both counters cover one stats window only.
        maxWriteMs = 0L
        zeroWritesThisWindow = 0
    }

    @Suppress("UNCHECKED_CAST")
    private fun register(output: Output) {
        // Held on the coordinator, the same monitor restoreGain uses, so a concurrent volume
        // change cannot miss this track.
        synchronized(coordinator) {
            (coordinator.active as MutableMap<Any?, Any?>)[output.track] =
                AudioFocusCoordinator.Entry(selection.channel, output.attributes, output.streamType)
            if (selection.channel == AudioChannel.MEDIA) (coordinator.musicTracks as MutableSet<AudioTrack>).add(output.track)
            // Navigation keeps full volume; music also takes the car volume-key gain.
            val gain = when (selection.channel) {
                AudioChannel.NAVIGATION -> 1f
                // For example a duck gain of 0.5 and a key gain of 0.8 give music 0.4, while
                // navigation stays at 1.
                AudioChannel.MEDIA -> coordinator.duckGain * coordinator.keyGain
                else -> coordinator.duckGain
            }
            try {
                // A volume failure is ignored; the track stays registered and plays at its current
                // volume.
                AudioCompat.setVolume(output.track, gain)
            } catch (_: Throwable) {
            }
        }
        // Called outside the lock; when the focus machine reports a grant that ends a duck, every
        // track goes back to full gain.
        if (coordinator.machine.started(selection.channel, output.track)) restoreGain()
    }

    @Suppress("UNCHECKED_CAST")
    private fun unregister(out: AudioTrack) {
        // The focus machine learns of the stop before the track leaves the maps.
        coordinator.machine.stopped(out)
        synchronized(coordinator) {
            (coordinator.active as MutableMap<Any?, Any?>).remove(out)
            (coordinator.musicTracks as MutableSet<AudioTrack>).remove(out)
        }
    }

    /** A new focus grant ended a duck: every track goes back to full gain. */
    private fun restoreGain() {
        synchronized(coordinator) {
            // Goes through the coordinator, which covers every registered track, not only this
            // renderer's.
            coordinator.setVolume(1f)
        }
    }

    /** Decodes one encoded frame into 16-bit little-endian PCM. */
    private interface PcmDecoder {
        val rate: Int
        val channels: Int
        val label: String
        fun decode(frame: ByteArray): ByteArray
        fun close()
    }

    private fun openDecoder(): PcmDecoder {
        // Clamped, so 6 channels become 2 and 0 becomes 1; the track only supports mono or stereo
        // here.
        val channels = format.channels.coerceIn(1, 2)
        return when (format.codec) {
            AudioCodecKind.LPCM -> LpcmDecoder(format.sampleRate, channels)
            // AAC output keeps the input rate, so both rate arguments are the format's sample
            // rate.
            AudioCodecKind.AAC_LC -> MediaCodecDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, format.sampleRate, channels, listOf(aacConfig(format.sampleRate, channels)), format.sampleRate)
            AudioCodecKind.OPUS ->
                if (!softwareOpusDecoder && CodecAvailability.opusDecoder) {
                    try {
                        // MediaCodec's Opus decoder always puts out 48 kHz.
                        MediaCodecDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, format.sampleRate, channels, opusConfig(format.sampleRate, channels), 48000)
                    } catch (t: Throwable) {
                        SoftwareOpus(format.sampleRate, channels)
                    }
                } else {
                    SoftwareOpus(format.sampleRate, channels)
                }
            else -> throw IllegalArgumentException("codec ${format.codec}")
        }
    }

    /** AirPlay's LPCM is big-endian; AudioTrack wants little-endian. */
    private class LpcmDecoder(override val rate: Int, override val channels: Int) : PcmDecoder {
        override val label = "pcm"
        /**
         * The frame's length is kept, so each input byte maps to one output byte.
         */
        override fun decode(frame: ByteArray): ByteArray = MicrophoneUplink.swapByteOrder(frame)

        override fun close() {}
    }

    private class SoftwareOpus(override val rate: Int, override val channels: Int) : PcmDecoder {
        private val decoder = OpusDecoder(rate, channels)
        /**
         * Scratch buffer reused across calls, sized for the longest packet on every channel.
         */
        private val pcm = ShortArray(MAX_OPUS_SAMPLES * channels)
        override val label = "software-opus"
        override fun decode(frame: ByteArray): ByteArray {
            // Returns samples per channel and decodes without forward error correction.
            val samples = decoder.decode(frame, 0, frame.size, pcm, 0, MAX_OPUS_SAMPLES, false)
            val out = ByteArray(samples * channels * 2)
            // Interleaved samples go out low byte first, so 0x1234 becomes 0x34 then 0x12.
            for (i in 0 until samples * channels) {
                out[2 * i] = pcm[i].toInt().toByte()
                out[2 * i + 1] = (pcm[i].toInt() shr 8).toByte()
            }
            return out
        }

        override fun close() {}
    }

    private class MediaCodecDecoder(
        mime: String,
        inputRate: Int,
        override val channels: Int,
        csd: List<ByteArray>,
        override val rate: Int,
    ) : PcmDecoder {
        /**
         * Throws if no decoder exists for the type; for Opus that throw leads to the software
         * decoder.
         */
        private val codec: MediaCodec = MediaCodec.createDecoderByType(mime)
        private val info = MediaCodec.BufferInfo()
        private var pts = 0L
        override val label: String

        init {
            try {
                val format = MediaFormat.createAudioFormat(mime, inputRate, channels)
                // Codec-specific data goes under csd-0, csd-1 and so on, in list order.
                csd.forEachIndexed { index, bytes -> format.setByteBuffer("csd-$index", ByteBuffer.wrap(bytes)) }
                codec.configure(format, null, null, 0)
                codec.start()
            } catch (t: Throwable) {
                // A failed configure or start releases the codec before rethrowing, so no codec is
                // left open.
                codec.release()
                throw t
            }
            label = MediaCodecCompat.name(codec)
        }

        override fun decode(frame: ByteArray): ByteArray {
            // Waits up to 10 ms for an input slot; with none free the frame is dropped, but output
            // is still drained.
            val index = codec.dequeueInputBuffer(INPUT_WAIT_US)
            if (index >= 0) {
                val buffer = MediaCodecCompat.inputBuffer(codec, index)
                if (buffer != null && buffer.capacity() >= frame.size) {
                    buffer.clear()
                    buffer.put(frame)
                    codec.queueInputBuffer(index, 0, frame.size, pts, 0)
                } else {
                    // An input buffer that is missing or too small is queued empty so its slot
                    // goes back to the codec.
                    codec.queueInputBuffer(index, 0, 0, pts, 0)
                }
                // Timestamps step 1 ms per queued input only so they keep rising; they are not
                // used for timing.
                pts += 1_000L
            }
            val out = ByteArrayOutputStream()
            while (true) {
                // Drains with no wait; output can belong to earlier frames, so one call may return
                // several frames' PCM or none.
                val outIndex = codec.dequeueOutputBuffer(info, 0L)
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) break
                // Other negative codes report format or buffer changes and carry no data, so
                // draining just continues.
                if (outIndex < 0) continue
                val buffer = MediaCodecCompat.outputBuffer(codec, outIndex)
                if (buffer != null && info.size > 0) {
                    val chunk = ByteArray(info.size)
                    buffer.position(info.offset)
                    buffer.get(chunk, 0, info.size)
                    out.write(chunk)
                }
                // Every dequeued buffer goes back to the codec, including empty ones, or it would
                // run out of output buffers.
                codec.releaseOutputBuffer(outIndex, false)
            }
            return out.toByteArray()
        }

        override fun close() {
            try {
                // Stop may throw on a codec in an error state; release still runs after it.
                codec.stop()
            } catch (_: Throwable) {
            }
            codec.release()
        }
    }

    private companion object {
        /**
         * Cap on queued frames before offer drops the oldest.
         */
        const val MAX_QUEUED = 200
        const val POLL_MS = 20L
        const val SPEECH_BUFFER_MS = 80
        const val STATS_WINDOW_NS = 5_000_000_000L
        /**
         * Input-buffer wait in microseconds, 10 ms.
         */
        const val INPUT_WAIT_US = 10_000L

        /** 120 ms at 48 kHz, the longest Opus packet. */
        const val MAX_OPUS_SAMPLES = 5760

        /**
         * The position of a rate in this table is its AAC sampling frequency index.
         */
        private val AAC_RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

        /** AudioSpecificConfig for AAC-LC: object type 2, the rate index and the channel count. */
        fun aacConfig(rate: Int, channels: Int): ByteArray {
            // A rate not in the table falls back to index 4, the 44100 Hz entry.
            val index = AAC_RATES.indexOf(rate).let { if (it < 0) 4 else it }
            // For 48000 Hz stereo the index is 3: (2 shl 3) or 1 = 0x11, then (1 shl 7) or (2 shl
            // 3) = 0x90.
            return byteArrayOf(((2 shl 3) or (index shr 1)).toByte(), (((index and 1) shl 7) or (channels shl 3)).toByte())
        }

        /** OpusHead, then the pre-skip and the seek pre-roll in nanoseconds, as MediaCodec wants. */
        fun opusConfig(rate: Int, channels: Int): List<ByteArray> {
            // 19 bytes little-endian: the magic, version 1, channel count, zero pre-skip, input
            // rate, zero gain and mapping family 0.
            val head = ByteBuffer.allocate(19).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            head.put("OpusHead".toByteArray(Charsets.US_ASCII))
            head.put(1)
            head.put(channels.toByte())
            head.putShort(0)
            head.putInt(rate)
            head.putShort(0)
            head.put(0)
            // Both values are 8-byte little-endian nanosecond counts: no pre-skip and an 80 ms
            // seek pre-roll.
            val preSkip = ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(0L).array()
            val preRoll = ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putLong(80_000_000L).array()
            return listOf(head.array(), preSkip, preRoll)
        }
    }
}
