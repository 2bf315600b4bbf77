package com.evvelin.xcertplay.media

import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Rolling level instrumentation for the phone microphone uplink. Kept in memory and emitted only as
 * one aggregate line per 250 frames to avoid per-packet log pressure.
 */
internal class MicrophoneLevel {
    private var sumSquares = 0.0
    private var samples = 0L
    private var peak = 0
    private var frames = 0
    private var quietFrames = 0

    /**
     * Add the first [length] bytes of one little-endian PCM s16 frame; returns a summary once 250
     * frames were added.
     */
    fun add(frame: ByteArray, length: Int = frame.size): String? {
        var frameSquares = 0.0
        var i = 0
        // A trailing odd byte is ignored.
        while (i + 1 < length) {
            // Little-endian: the high byte keeps its sign and the low byte is masked. Example:
            // 0x00, 0x80 gives -32768.
            val sample = ((frame[i + 1].toInt() shl 8) or (frame[i].toInt() and 0xff)).toShort()
            val value = sample.toDouble()
            frameSquares += value * value
            peak = maxOf(peak, abs(sample.toInt()))
            samples++
            i += 2
        }
        sumSquares += frameSquares
        // A frame counts as quiet when its own RMS is below -70 dBFS.
        if (length >= 2 && dbfs(sqrt(frameSquares / (length / 2).toDouble())) < -70.0) quietFrames++
        frames++
        if (frames < 250) return null
        val rms = if (samples == 0L) -96.0 else dbfs(sqrt(sumSquares / samples.toDouble()))
        // A peak of -32768 has absolute value 32768, which gives 0.0 dBFS.
        val summary = "rmsDbfs=${"%.1f".format(Locale.US, rms)} peakDbfs=${"%.1f".format(Locale.US, dbfs(peak.toDouble()))} quietFrames=$quietFrames frames=$frames"
        sumSquares = 0.0
        samples = 0L
        peak = 0
        frames = 0
        quietFrames = 0
        return summary
    }

    private companion object {
        /** Level relative to 16-bit full scale, floored at -96 dBFS. */
        fun dbfs(linear: Double): Double = if (linear <= 0.0) -96.0 else (20.0 * log10(linear / 32768.0)).coerceAtLeast(-96.0)
    }
}
