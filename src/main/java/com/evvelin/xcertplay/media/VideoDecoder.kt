package com.evvelin.xcertplay.media

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.view.Surface
import com.evvelin.xcertplay.airplay.VideoCodec
import com.evvelin.xcertplay.compat.MediaCodecCompat
import com.evvelin.xcertplay.compat.RealApi
import com.renbedor.v11.FirstFrameInput
import java.nio.ByteBuffer

/** How a decoder's diagnostic line for its first shown frame begins (the media engine watches for it). */
internal const val FIRST_FRAME_RENDERED = "first frame rendered"

/** The decoder's line when no decoder takes the picture's configuration (the host's video recovery reads it). */
internal const val DECODER_REJECTED = "Decoder rejected video configuration"

/**
 * Decodes one screen's video (110 main, 111 cluster) on its own thread. Frames, resync markers and
 * surface changes arrive through [queue]. The decoder starts at a key frame, configures MediaCodec
 * from the stream's parameter sets (trying the decoders in turn, then the software H.264 decoder),
 * asks the phone for a key frame through [requestRecovery] when the picture is lost, and reports
 * per-second load and five-second windows.
 */
class VideoDecoder(
    @JvmField val screenType: Int,
    surface: Surface?,
    @JvmField val width: Int,
    @JvmField val height: Int,
    private val preferSoftwareHevcDecoder: Boolean,
    private val requestRecovery: () -> Any?,
    private val diag: (String) -> Any?,
    private val onVideoWindow: ((VideoWindow) -> Any?)?,
    @JvmField val picture: FirstPictureCounters?,
    private val onLoadSecond: ((LoadSecond) -> Any?)?,
    @JvmField val memoryMb: (() -> Number)?,
) {
    @JvmField val queue = VideoDecodeQueue()

    /** False once closed or once the decoder thread ended. */
    @Volatile @JvmField var running = true

    /** The codec the phone sends; a change takes effect at the next key frame. */
    @Volatile @JvmField var codec: VideoCodec = VideoCodec.H264

    /** System.nanoTime of the last key frame received; 0 before the first. */
    @Volatile @JvmField var lastIdrNs = 0L

    /** Inputs queued to MediaCodec that have not come out yet. */
    @Volatile @JvmField var inFlight = 0

    /** Time from the last key-frame request to the key frame that followed; -1 before one. */
    @Volatile @JvmField var lastKeyLatencyMs = -1L

    /** Size the running decoder was configured with (from the SPS or the output format). */
    @Volatile @JvmField var configWidth = 0
    @Volatile @JvmField var configHeight = 0

    /** Where pictures go: "surface", "software" or "none". */
    @Volatile @JvmField var surfacePath = if (surface != null) "surface" else "none"

    /** Gap between the last two rendered pictures; -1 before two. */
    @Volatile @JvmField var lastReleaseMs = -1L

    /** System.nanoTime of the last key-frame request; 0 before the first. */
    @Volatile @JvmField var lastRecoveryNs = 0L

    private val stats = StatsProbe(this)
    private var surface: Surface? = surface
    private var mediaCodec: MediaCodec? = null
    private var software: SoftwareH264Decoder? = null
    private var configuredCodec: VideoCodec? = null
    private var configuredSets: List<ByteArray> = emptyList()
    private val info = MediaCodec.BufferInfo()

    /** Latest parameter sets by NAL type, each with a start code in front. */
    private val parameterSets = LinkedHashMap<Int, ByteArray>()
    private var waitingForKey = true
    private var keyRequestedNs = 0L
    private var lastKeyRequestNs = 0L
    private var framesSeen = 0L
    private var frameIndex = 0L
    private var lastRenderNs = 0L
    private var firstRendered = false
    private val watch = NoPictureWatch()

    private var secondStartNs = System.nanoTime()
    private var rxSecond = 0
    private var shownSecond = 0
    private var dropsSecond = 0
    private var recoveriesSecond = 0
    private var maxQueueSecond = 0
    private var windowStartNs = secondStartNs
    private var rxWindow = 0
    private var shownWindow = 0
    private var recoveriesWindow = 0
    private var coveredWindow = surface == null

    private val thread = Thread({ loop() }, "video-decoder-$screenType")

    init {
        FirstFrameInput.reset(this)
        thread.isDaemon = true
        thread.start()
    }

    /** Stops the thread; the thread releases the codec on its way out. Safe to call twice. */
    fun close() {
        if (!running) return
        running = false
        thread.interrupt()
        FirstFrameInput.reset(this)
    }

    private fun loop() {
        report("Video: decoder started screen=$screenType size=${width}x$height surface=$surfacePath")
        try {
            while (running) {
                val job = try {
                    queue.poll()
                } catch (e: InterruptedException) {
                    break
                }
                try {
                    when (job) {
                        is VideoJob.Frame -> onFrame(job.nalus)
                        is VideoJob.Resync -> onResync("queue overflow dropped=${queue.dropped}")
                        is VideoJob.SurfaceChanged -> onSurface(job.surface)
                        else -> {}
                    }
                    drain()
                } catch (e: InterruptedException) {
                    break
                } catch (e: RuntimeException) {
                    // MediaCodec reports a broken codec through IllegalStateException and
                    // CodecException; a new one is built at the next key frame.
                    if (!running) break
                    report("Video: decoder error screen=$screenType ${e.javaClass.simpleName}: ${e.message}")
                    releaseCodec("error")
                    waitingForKey = true
                    requestKeyFrame("decoder error")
                }
                tick(System.nanoTime())
            }
        } finally {
            running = false
            releaseCodec("closed")
            report("Video: decoder stopped screen=$screenType dropped=${queue.dropped}")
        }
    }

    private fun onFrame(nalus: ByteArray) {
        val now = System.nanoTime()
        picture?.bytes?.addAndGet(nalus.size.toLong())
        VideoStats.received(nalus.size, now)
        val codec = codec
        // Parameter sets alone (codec data) only configure the next decoder.
        if (rememberParameterSets(codec, nalus)) return
        framesSeen++
        rxSecond++
        rxWindow++
        val unit = MediaCodecSupport.classify(codec, nalus)
        val key = unit != MediaCodecSupport.AccessUnit.OTHER
        if (key) {
            lastIdrNs = now
            if (keyRequestedNs != 0L) {
                lastKeyLatencyMs = (now - keyRequestedNs) / 1_000_000
                keyRequestedNs = 0L
            }
        }
        val depth = queue.depth()
        if (depth > maxQueueSecond) maxQueueSecond = depth
        // Behind by more than OVERLOAD_DEPTH frames: jump to the newest queued key frame, so the
        // picture catches up at once instead of playing the backlog.
        if (depth >= OVERLOAD_DEPTH && queue.skipToNewestKeyFrame { AudioSessionLine.isRandomAccess(codec, it) }) {
            dropsSecond++
            return
        }
        if (surface == null) {
            // Nothing to draw on: the next surface needs a new key frame.
            waitingForKey = true
            return
        }
        if (waitingForKey) {
            if (!key) {
                FirstFrameInput.waitingForKeyFrame(this)
                // A stream that starts without a key frame is asked for one, at most once a
                // second; this is not counted as a recovery.
                requestKeyFrame("waiting for a key frame", false)
                return
            }
            waitingForKey = false
        }
        if (!ensureDecoder(codec)) {
            waitingForKey = true
            return
        }
        submit(nalus, key, now)
    }

    /** Keeps the parameter sets of an access unit; true when it holds nothing else. */
    private fun rememberParameterSets(codec: VideoCodec, annexB: ByteArray): Boolean {
        var onlySets = true
        var any = false
        for (unit in MediaCodecSupport.nalUnits(annexB)) {
            any = true
            val type = MediaCodecSupport.nalType(codec, unit)
            if (MediaCodecSupport.isParameterSet(codec, type)) {
                parameterSets[type] = AudioSessionLine.START_CODE + unit
            } else {
                onlySets = false
            }
        }
        return any && onlySets
    }

    /** The parameter sets the codec needs in csd order, or null while one is missing. */
    private fun neededSets(codec: VideoCodec): List<ByteArray>? {
        val types = if (codec == VideoCodec.H265) listOf(32, 33, 34) else listOf(7, 8)
        val sets = types.map { parameterSets[it] ?: return null }
        return sets
    }

    private fun ensureDecoder(codec: VideoCodec): Boolean {
        val sets = neededSets(codec)
        if (sets == null) {
            report("Video: key frame without parameter sets screen=$screenType codec=$codec")
            requestKeyFrame("parameter sets missing")
            return false
        }
        val current = mediaCodec != null || software != null
        if (current && configuredCodec == codec && sameSets(sets, configuredSets)) return true
        if (current) releaseCodec("new parameter sets")
        // The SPS gives the real size; the negotiated size is the fallback.
        val size = if (codec == VideoCodec.H264) H264Sps.parse(sets[0].copyOfRange(4, sets[0].size)) else null
        val w = size?.width ?: width
        val h = size?.height ?: height
        val mime = if (codec == VideoCodec.H265) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        for (attempt in attempts(mime, w, h)) {
            val built = try {
                configure(attempt, mime, w, h, codec, sets)
            } catch (t: Throwable) {
                report("Video: decoder attempt failed screen=$screenType $attempt ${t.javaClass.simpleName}: ${t.message}")
                null
            } ?: continue
            mediaCodec = built
            configuredCodec = codec
            configuredSets = sets
            configWidth = w
            configHeight = h
            surfacePath = "surface"
            report("Video: decoder configured screen=$screenType codec=$codec name=${MediaCodecCompat.name(built)} size=${w}x$h $attempt")
            return true
        }
        if (codec == VideoCodec.H264 && SoftwareH264Decoder.available) {
            try {
                val decoder = SoftwareH264Decoder(sets[0] + sets[1])
                try {
                    decoder.setSurface(surface)
                } catch (t: Throwable) {
                    try {
                        decoder.close()
                    } catch (_: Throwable) {
                    }
                    throw t
                }
                software = decoder
                configuredCodec = codec
                configuredSets = sets
                configWidth = w
                configHeight = h
                surfacePath = "software"
                report("Video: software H.264 decoder configured screen=$screenType size=${w}x$h")
                return true
            } catch (t: Throwable) {
                report("Video: software H.264 decoder failed screen=$screenType ${t.javaClass.simpleName}: ${t.message}")
            }
        }
        report("Video: no decoder could be configured screen=$screenType codec=$codec size=${w}x$h")
        report(DECODER_REJECTED)
        return false
    }

    private fun configure(
        attempt: VideoDecoderAttempts.Attempt,
        mime: String,
        w: Int,
        h: Int,
        codec: VideoCodec,
        sets: List<ByteArray>,
    ): MediaCodec? {
        val created = if (attempt.codecName != null) {
            MediaCodec.createByCodecName(attempt.codecName)
        } else {
            MediaCodec.createDecoderByType(mime)
        }
        try {
            val format = MediaFormat.createVideoFormat(mime, w, h)
            if (codec == VideoCodec.H265) {
                // HEVC takes VPS, SPS and PPS together in csd-0.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sets[0] + sets[1] + sets[2]))
            } else {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sets[0]))
                format.setByteBuffer("csd-1", ByteBuffer.wrap(sets[1]))
            }
            attempt.maxInputBytes?.let { format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, it) }
            if (attempt.priority && RealApi.SDK_INT >= 23) {
                // 0 is the real-time priority.
                format.setInteger(MediaFormat.KEY_PRIORITY, 0)
                if (RealApi.SDK_INT >= 30) format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
            }
            created.configure(format, surface, null, 0)
            created.start()
            return created
        } catch (t: Throwable) {
            try {
                created.release()
            } catch (_: Throwable) {
            }
            throw t
        }
    }

    /**
     * The decoders to try: each suitable codec first with a size-based input limit and real-time
     * priority, then plain; last the platform's default for the type. Hardware codecs come first,
     * except for HEVC when the software decoder is preferred.
     */
    private fun attempts(mime: String, w: Int, h: Int): List<VideoDecoderAttempts.Attempt> {
        val names = try {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } }
        } catch (t: Throwable) {
            emptyList()
        }
        val softwareFirst = preferSoftwareHevcDecoder && mime == MediaFormat.MIMETYPE_VIDEO_HEVC
        val ordered = names.sortedBy { if (isSoftware(it) == softwareFirst) 0 else 1 }.map { it.name }
        val maxInput = maxOf(w * h * 3 / 2, MIN_INPUT_BYTES)
        val attempts = ArrayList<VideoDecoderAttempts.Attempt>()
        for (name in ordered) {
            attempts += VideoDecoderAttempts.Attempt(maxInput, name, true)
            attempts += VideoDecoderAttempts.Attempt(null, name, false)
        }
        attempts += VideoDecoderAttempts.Attempt(null, null, false)
        return attempts.distinct()
    }

    private fun isSoftware(info: MediaCodecInfo): Boolean {
        if (RealApi.SDK_INT >= 29) return info.isSoftwareOnly
        val name = info.name.lowercase()
        return name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.contains(".sw.")
    }

    private fun submit(nalus: ByteArray, key: Boolean, now: Long) {
        val sw = software
        if (sw != null) {
            val result = SoftwareH264Decoder.nativeDecode(sw.live(), nalus, nalus.size)
            FirstFrameInput.submitted(this)
            if (result < 0) throw IllegalStateException("software H.264 decode failed: $result")
            if (result > 0) rendered(now, "$FIRST_FRAME_RENDERED (software decoder)")
            return
        }
        val codec = mediaCodec ?: return
        var index = codec.dequeueInputBuffer(INPUT_WAIT_US)
        var waits = 1
        while (index < 0 && waits < INPUT_WAITS && running) {
            // No free input: let pictures out, then try again.
            drain()
            index = codec.dequeueInputBuffer(INPUT_WAIT_US)
            waits++
        }
        if (index < 0) {
            // The decoder stayed full; the frames after this one cannot decode without it.
            dropsSecond++
            waitingForKey = true
            requestKeyFrame("decoder input full")
            return
        }
        val buffer = MediaCodecCompat.inputBuffer(codec, index) ?: return
        buffer.clear()
        if (buffer.capacity() < nalus.size) {
            codec.queueInputBuffer(index, 0, 0, 0L, 0)
            report("Video: frame larger than the input buffer screen=$screenType bytes=${nalus.size} capacity=${buffer.capacity()}")
            waitingForKey = true
            requestKeyFrame("frame too large")
            return
        }
        buffer.put(nalus)
        val flags = if (key && RealApi.SDK_INT >= 21) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
        codec.queueInputBuffer(index, 0, nalus.size, frameIndex++ * FRAME_US, flags)
        inFlight++
        if (watch.inputs++ == 0) watch.armedAtNs = now
        FirstFrameInput.submitted(this)
    }

    private fun drain() {
        val codec = mediaCodec ?: return
        while (true) {
            val index = codec.dequeueOutputBuffer(info, 0L)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = codec.outputFormat
                    val w = AndroidMediaSinkKt.intOrNull(format, MediaFormat.KEY_WIDTH)
                    val h = AndroidMediaSinkKt.intOrNull(format, MediaFormat.KEY_HEIGHT)
                    if (w != null && h != null) {
                        configWidth = w
                        configHeight = h
                    }
                    report("Video: output format screen=$screenType size=${configWidth}x$configHeight")
                }
                index < 0 -> continue
                else -> {
                    if (inFlight > 0) inFlight--
                    val render = surface != null && info.size >= 0 &&
                        (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0
                    picture?.let { if (!it.decoded) it.decoded = true }
                    codec.releaseOutputBuffer(index, render)
                    if (render) rendered(System.nanoTime(), FIRST_FRAME_RENDERED)
                }
            }
        }
    }

    private fun rendered(now: Long, firstLine: String) {
        shownSecond++
        shownWindow++
        if (lastRenderNs != 0L) lastReleaseMs = (now - lastRenderNs) / 1_000_000
        lastRenderNs = now
        watch.armedAtNs = 0L
        watch.askedAtNs = 0L
        watch.inputs = 0
        picture?.let {
            it.decoded = true
            it.rendered = true
        }
        if (!firstRendered) {
            firstRendered = true
            report(firstLine)
        }
    }

    private fun onResync(reason: String) {
        waitingForKey = true
        FirstFrameInput.waitingForKeyFrame(this)
        requestKeyFrame(reason)
    }

    private fun onSurface(next: Surface?) {
        if (next === surface) return
        surface = next
        if (next == null) {
            coveredWindow = true
            // A codec bound to a surface cannot go on without one.
            releaseCodec("surface gone")
            surfacePath = "none"
            waitingForKey = true
            return
        }
        val codec = mediaCodec
        val sw = software
        var kept = false
        if (codec != null && RealApi.SDK_INT >= 23) {
            kept = try {
                codec.setOutputSurface(next)
                true
            } catch (t: Throwable) {
                false
            }
        } else if (sw != null) {
            kept = try {
                sw.setSurface(next)
                true
            } catch (t: Throwable) {
                false
            }
        }
        if (!kept) {
            releaseCodec("surface changed")
            surfacePath = "surface"
            waitingForKey = true
        }
        // Ask for a key frame so the new surface shows a picture at once.
        if (framesSeen > 0) requestKeyFrame("surface ready", false)
    }

    /**
     * Asks the phone for a key frame through the sink's recovery, at most once a second. A
     * recovery (the picture broke) is counted in the load figures; a plain wait for the first key
     * frame or for a new surface is not.
     */
    private fun requestKeyFrame(reason: String, recovery: Boolean = true) {
        val now = System.nanoTime()
        if (lastKeyRequestNs != 0L && now - lastKeyRequestNs < KEY_REQUEST_GAP_NS) return
        lastKeyRequestNs = now
        keyRequestedNs = now
        if (recovery) {
            lastRecoveryNs = now
            recoveriesSecond++
            recoveriesWindow++
        }
        report("Video: key frame requested screen=$screenType reason=$reason")
        try {
            requestRecovery()
        } catch (t: Throwable) {
            report("Video: key frame request failed screen=$screenType ${t.javaClass.simpleName}")
        }
    }

    private fun verdict(now: Long): NoPictureWatch.Verdict {
        if (watch.armedAtNs == 0L || watch.inputs == 0) return NoPictureWatch.Verdict.WAIT
        if (watch.askedAtNs == 0L) {
            return if (now - watch.armedAtNs >= NO_PICTURE_ASK_NS) NoPictureWatch.Verdict.ASK_KEY_FRAME
            else NoPictureWatch.Verdict.WAIT
        }
        return if (now - watch.askedAtNs >= NO_PICTURE_RESTART_NS) NoPictureWatch.Verdict.RESTART_DECODER
        else NoPictureWatch.Verdict.WAIT
    }

    private fun tick(now: Long) {
        when (verdict(now)) {
            NoPictureWatch.Verdict.ASK_KEY_FRAME -> {
                watch.askedAtNs = now
                requestKeyFrame("no picture from ${watch.inputs} inputs")
            }
            NoPictureWatch.Verdict.RESTART_DECODER -> {
                report("Video: no picture after a key-frame request; rebuilding the decoder screen=$screenType")
                releaseCodec("no picture")
                waitingForKey = true
                requestKeyFrame("decoder rebuilt")
            }
            NoPictureWatch.Verdict.WAIT -> {}
        }
        if (surface == null) coveredWindow = true
        if (now - secondStartNs >= SECOND_NS) {
            val second = LoadSecond(rxSecond, shownSecond, dropsSecond, recoveriesSecond, maxQueueSecond, surface == null)
            secondStartNs = now
            rxSecond = 0
            shownSecond = 0
            dropsSecond = 0
            recoveriesSecond = 0
            maxQueueSecond = 0
            onLoadSecond?.let { callback -> safely { callback(second) } }
        }
        if (now - windowStartNs >= WINDOW_NS) {
            val seconds = (now - windowStartNs) / 1e9
            val window = VideoWindow(rxWindow / seconds, shownWindow / seconds, recoveriesWindow, coveredWindow)
            windowStartNs = now
            rxWindow = 0
            shownWindow = 0
            recoveriesWindow = 0
            coveredWindow = surface == null
            report(String.format(java.util.Locale.US, "Video: window screen=%d rx=%.1ffps shown=%.1ffps recoveries=%d covered=%b %s",
                screenType, window.rxFps, window.shownFps, window.recoveries, window.covered, safely { stats() }))
            onVideoWindow?.let { callback -> safely { callback(window) } }
        }
    }

    private fun releaseCodec(reason: String) {
        val codec = mediaCodec
        val sw = software
        mediaCodec = null
        software = null
        configuredCodec = null
        configuredSets = emptyList()
        inFlight = 0
        watch.armedAtNs = 0L
        watch.askedAtNs = 0L
        watch.inputs = 0
        if (codec != null) {
            try {
                codec.stop()
            } catch (_: Throwable) {
            }
            try {
                codec.release()
            } catch (_: Throwable) {
            }
        }
        if (sw != null) {
            try {
                sw.close()
            } catch (_: Throwable) {
            }
        }
        if (codec != null || sw != null) report("Video: decoder released screen=$screenType reason=$reason")
    }

    private fun report(line: String) {
        safely { diag(line) }
    }

    private inline fun <T> safely(block: () -> T): T? = try {
        block()
    } catch (t: Throwable) {
        null
    }

    private fun sameSets(a: List<ByteArray>, b: List<ByteArray>): Boolean =
        a.size == b.size && a.indices.all { a[it].contentEquals(b[it]) }

    private companion object {
        const val OVERLOAD_DEPTH = 12
        const val MIN_INPUT_BYTES = 512 * 1024
        const val INPUT_WAIT_US = 10_000L
        const val INPUT_WAITS = 10
        const val FRAME_US = 16_667L
        const val KEY_REQUEST_GAP_NS = 1_000_000_000L
        const val NO_PICTURE_ASK_NS = 2_000_000_000L
        const val NO_PICTURE_RESTART_NS = 3_000_000_000L
        const val SECOND_NS = 1_000_000_000L
        const val WINDOW_NS = 5_000_000_000L
    }
}
