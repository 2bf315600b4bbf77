package com.evvelin.xcertplay.media

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.util.Log
import com.evvelin.xcertplay.compat.CodecAvailability
import io.github.jaredmdobson.concentus.OpusDecoder

/**
 * Probes which audio decoders, microphone capture rates and native output rate this device offers.
 * The probe runs once; later calls return the cached snapshot.
 */
object AudioCapabilities {

    /** Candidate capture rates, checked with [AudioRecord.getMinBufferSize]. */
    private val PROBE_RATES = listOf(
        48000, 44100, 16000, 8000, 24000, 32000,
    )

    /** Probe result; null until the first call to [current]. */
    @Volatile private var cached: Snapshot? = null

    data class Snapshot(
        val aacDecoder: Boolean,
        val opusMediaCodec: Boolean,
        val opusSoftware: Boolean,
        /** null when the capture probe failed. */
        val captureRates: List<Int>?,
        /** 0 when the native output rate could not be read. */
        val nativeOutputRate: Int,
    ) {
        fun summary(): String {
            val aac = if (aacDecoder) "mediacodec" else "none"
            val opus = when {
                opusMediaCodec -> "mediacodec"
                opusSoftware -> "software"
                else -> "none"
            }
            // Only an exact 44100 native rate selects 44100; any other value, including 0 from a
            // failed read, reports 48000.
            val entertainment = if (nativeOutputRate == 44100) 44100 else 48000
            return "aac=$aac opus=$opus micRates=${captureRates?.joinToString("/") ?: "unprobed"} " +
                "outNative=$nativeOutputRate entertainment=$entertainment"
        }
    }

    /**
     * Concurrent first calls may each run the probe; each stores a complete snapshot, so a later
     * call returns one of them.
     */
    @JvmStatic
    fun current(): Snapshot {
        cached?.let { return it }
        val rates = try {
            // A rate counts as supported when the minimum buffer size is positive; negative error
            // codes drop it. The list keeps the order of PROBE_RATES.
            PROBE_RATES.filter { rate ->
                AudioRecord.getMinBufferSize(
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                ) > 0
            }
        } catch (t: Throwable) {
            null // reported as unprobed
        }
        val native = try {
            AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC)
        } catch (t: Throwable) {
            0
        }
        val snapshot = Snapshot(
            aacDecoder = CodecAvailability.aacDecoder,
            opusMediaCodec = CodecAvailability.opusDecoder,
            // The software decoder counts as available when it can be constructed.
            opusSoftware = try {
                // This always evaluates to 1, so the probe only tries a mono decoder.
                val channels = 1.coerceIn(1, 2)
                OpusDecoder(48000, channels)
                true
            } catch (t: Throwable) {
                // A logging failure must not turn the probe into a crash; the result stays false.
                try {
                    Log.w("xcertplay-usb", "software Opus decoder unavailable", t)
                } catch (ignored: RuntimeException) {
                }
                false
            },
            captureRates = rates,
            nativeOutputRate = native.coerceAtLeast(0),
        )
        // The snapshot is cached even when logging it fails.
        runCatching { Log.i("xcertplay-usb", "audio capabilities ${snapshot.summary()}") }
        cached = snapshot
        return snapshot
    }
}
