package com.evvelin.xcertplay

import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.ConditionVariable
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evvelin.xcertplay.airplay.VideoInCar
import com.evvelin.xcertplay.compat.InterfaceScopeLambda
import com.evvelin.xcertplay.compat.RealApi
import java.io.IOException
import java.nio.ByteBuffer

/**
 * The [CarPlayVideoPlayerHost] that decodes the video itself, for where VideoView cannot play
 * ([PlatformVideoPlayer]): a MediaExtractor reads the video track of the source, a MediaCodec
 * decoder renders it onto the surface of a SurfaceView, paced by the presentation times. One
 * worker thread runs the pipeline ([runPipeline]) for one source on one surface; a new load, the
 * surface going away or [release] ends it. Only the picture is played.
 */
class CarPlayVideoCodecHost : CarPlayVideoPlayerHost, SurfaceHolder.Callback {
    private var view: SurfaceView? = null
    private var onError: InterfaceScopeLambda? = null

    /** The surface the decoder renders onto; null while the view has none. */
    @Volatile private var surface: Surface? = null

    /** The source wanted now; a pipeline started for another one ends. */
    @Volatile private var loadedUrl: String? = null

    /** Counts the pipelines started and stopped; an older pipeline ends and reports no failure. */
    @Volatile private var generation = 0

    /** Opened by the running pipeline once it has let go of the surface; null while none runs. */
    private var surfaceReleased: ConditionVariable? = null

    @Volatile private var playing = false

    /** A seek (µs) for the pipeline to apply at its next step; -1 while none waits. */
    @Volatile private var seekUs = -1L
    @Volatile private var prepared = false
    @Volatile private var endReached = false
    @Volatile private var positionUs = 0L
    @Volatile private var durationUs = 0L

    override fun attach(activity: CarPlayVideoActivity, container: FrameLayout, onError: InterfaceScopeLambda) {
        this.onError = onError
        val surfaceView = SurfaceView(activity)
        view = surfaceView
        // Behind any views already in the container.
        container.addView(surfaceView, 0, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        container.setBackgroundColor(Color.BLACK)
        surfaceView.holder.addCallback(this)
    }

    override fun load(seekMillis: Int, url: String) {
        // Before attach or after release there is nothing to play on; the same URL again keeps
        // playing where it is.
        if (view == null || url == loadedUrl) return
        stopPipeline()
        loadedUrl = url
        positionUs = 0L
        durationUs = 0L
        seekUs = -1L
        // Applied once the decoder runs, like the VideoView player's prepared listener does.
        CarPlayVideo.pendingSeekMillis = seekMillis.takeIf { it > 0 }
        start()
    }

    override fun applyRate(playing: Boolean) {
        this.playing = playing
    }

    override fun applySeek(millis: Int) {
        // A seek arriving before the decoder runs is dropped, not queued.
        if (!prepared) return
        val target = millis.coerceAtLeast(0) * 1000L
        positionUs = target
        seekUs = target
    }

    override fun skip(deltaMillis: Int) {
        if (!prepared) return
        val target = (positionUs / 1000L).toInt() + deltaMillis
        val durationMillis = (durationUs / 1000L).toInt()
        // Kept within [0, duration]; with no known duration only the start bounds it.
        applySeek(if (durationMillis > 0) target.coerceIn(0, durationMillis) else target.coerceAtLeast(0))
    }

    override fun release() {
        loadedUrl = null
        stopPipeline()
        view?.holder?.removeCallback(this)
        view = null
        surface = null
        positionUs = 0L
        durationUs = 0L
    }

    override fun currentPositionMillis(): Int? =
        if (view == null || !prepared) null else (positionUs / 1000L).toInt()

    override fun state(): VideoInCar.PlayerState {
        if (view == null) return VideoInCar.PlayerState(false, false, 0.0, 0.0, 0.0)
        val duration = if (prepared) durationUs / 1_000_000.0 else 0.0
        // The whole source is at hand once the extractor has opened it, so all of it counts as
        // buffered.
        return VideoInCar.PlayerState(prepared, prepared && playing && !endReached, positionUs / 1_000_000.0, duration, duration)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surface = holder.surface
        start()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The next surface resumes where this one stopped.
        val resumeAt = if (prepared) positionUs else -1L
        // The decoder must stop rendering before the surface goes, so this waits for it.
        stopPipeline()
        surface = null
        seekUs = resumeAt
    }

    /** Starts the pipeline for the wanted source once there is a surface to render onto. */
    private fun start() {
        val url = loadedUrl ?: return
        if (surface == null) return
        stopPipeline()
        prepared = false
        endReached = false
        val run = ++generation
        val released = ConditionVariable()
        surfaceReleased = released
        Thread(DiPlayActivityExternalSyntheticLambda239(this, released, url, run, 1), "carplay-video-codec")
            .apply { isDaemon = true }
            .start()
    }

    /** Ends the running pipeline, if any, and waits until it has let go of the surface. */
    private fun stopPipeline() {
        val released = surfaceReleased ?: return
        surfaceReleased = null
        generation++
        prepared = false
        endReached = false
        if (!released.block(STOP_WAIT_MS)) Log.w(TAG, "video pipeline still running after $STOP_WAIT_MS ms")
    }

    private fun current(failureGeneration: Int, signature: String): Boolean =
        generation == failureGeneration && loadedUrl == signature && surface != null

    /**
     * Plays [signature] (the source's URL or path) onto the current surface until a newer
     * pipeline ([failureGeneration] no longer current), another source or the surface's loss ends
     * it. A failure of the current pipeline is told to the player's error callback.
     */
    fun runPipeline(failureGeneration: Int, signature: String) {
        val target = surface
        if (target == null || !current(failureGeneration, signature)) return
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(signature)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: throw UnsupportedSourceException("no video track")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            val decoder = try {
                MediaCodec.createDecoderByType(mime)
            } catch (e: Exception) {
                throw UnsupportedSourceException("no decoder for $mime")
            }
            codec = decoder
            decoder.configure(format, target, null, 0)
            decoder.start()
            // Prepared: a seek and the rate asked for meanwhile take effect now.
            CarPlayVideo.pendingSeekMillis?.let {
                seekUs = it.toLong().coerceAtLeast(0L) * 1000L
                CarPlayVideo.pendingSeekMillis = null
            }
            playing = CarPlayVideo.playing
            if (!current(failureGeneration, signature)) return
            prepared = true
            decode(decoder, extractor, failureGeneration, signature)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            if (current(failureGeneration, signature)) {
                Log.w(TAG, "video pipeline failed: $e")
                prepared = false
                // The same codes as the VideoView player's: unsupported or malformed source,
                // unreadable source, anything else.
                val errorCode = when (e) {
                    is UnsupportedSourceException, is IllegalArgumentException -> -12927
                    is IOException -> -17221
                    else -> -12911
                }
                onError?.invoke(errorCode, null)
            }
        } finally {
            codec?.let { runCatching { it.stop() }; runCatching { it.release() } }
            runCatching { extractor.release() }
        }
    }

    /** Feeds the samples to [codec] and renders its frames on time while this pipeline is current. */
    private fun decode(codec: MediaCodec, extractor: MediaExtractor, failureGeneration: Int, signature: String) {
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        // The frames before a seek target are decoded (from the key frame before it) but not shown.
        var showFromUs = 0L
        // The wall clock (ns) at which the frame at clockPtsUs was shown; -1 re-bases at the next
        // frame (start, seek, resume).
        var clockNs = -1L
        var clockPtsUs = 0L
        while (current(failureGeneration, signature)) {
            val seek = seekUs
            if (seek >= 0) {
                seekUs = -1L
                extractor.seekTo(seek, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                codec.flush()
                inputDone = false
                endReached = false
                showFromUs = seek
                positionUs = seek
                clockNs = -1L
            }
            if (!playing || endReached) {
                clockNs = -1L
                Thread.sleep(IDLE_MS)
                continue
            }
            if (!inputDone) {
                val index = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                if (index >= 0) {
                    val size = extractor.readSampleData(inputBuffer(codec, index), 0)
                    if (size < 0) {
                        codec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val out = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
            if (out < 0) continue
            val pts = info.presentationTimeUs
            val show = info.size > 0 && pts >= showFromUs
            if (show) {
                if (clockNs < 0) {
                    clockNs = System.nanoTime()
                    clockPtsUs = pts
                }
                // Waits for the frame's time in short steps, so a pause, a seek or the end is seen.
                var waitNs = clockNs + (pts - clockPtsUs) * 1000L - System.nanoTime()
                while (waitNs > 0 && playing && seekUs < 0 && current(failureGeneration, signature)) {
                    Thread.sleep((waitNs / 1_000_000L).coerceIn(1L, IDLE_MS))
                    waitNs = clockNs + (pts - clockPtsUs) * 1000L - System.nanoTime()
                }
                positionUs = pts
            }
            codec.releaseOutputBuffer(out, show)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                // The last frame stays on screen; a seek plays on from elsewhere.
                endReached = true
                if (durationUs > positionUs) positionUs = durationUs
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun inputBuffer(codec: MediaCodec, index: Int): ByteBuffer =
        if (RealApi.SDK_INT >= 21) codec.getInputBuffer(index)!! else codec.inputBuffers[index]

    /** The source has no video track, or none that this device can decode. */
    private class UnsupportedSourceException(message: String) : Exception(message)

    private companion object {
        const val TAG = "DiPlay-Video"
        const val STOP_WAIT_MS = 2_000L
        const val IDLE_MS = 20L
        const val DEQUEUE_TIMEOUT_US = 10_000L
    }
}
