package com.evvelin.xcertplay.compat

import android.media.MediaCodecList

/**
 * Probes the platform codec list for a MIME type, either as encoder or as decoder.
 */
object CodecAvailability {

    /**
     * Each lazy value is computed once, on first access, under a lock, so concurrent first readers
     * share one result.
     */
    val opusDecoder: Boolean by lazy { has("audio/opus", false) }
    val opusEncoder: Boolean by lazy { has("audio/opus", true) }
    val aacDecoder: Boolean by lazy { has("audio/mp4a-latm", false) }

    /**
     * With z true only encoders are checked, and with z false only decoders. Returns true as soon
     * as any codec of that kind lists the MIME type.
     */
    @JvmStatic
    fun has(str: String, z: Boolean): Boolean {
        // MediaCodecList is used only from API 16, so API levels 1 to 15 report no codec. An
        // SDK_INT of 0 or less is not in this range and goes on to probe.
        if (1 <= RealApi.SDK_INT && RealApi.SDK_INT < 16) {
            return false
        }
        try {
            for (index in 0 until MediaCodecList.getCodecCount()) {
                val codecInfoAt = MediaCodecList.getCodecInfoAt(index)
                // A codec of the other kind is skipped even if it lists the type.
                if (codecInfoAt.isEncoder == z) {
                    // The match is exact and case-sensitive.
                    if (codecInfoAt.supportedTypes.any { it == str }) {
                        return true
                    }
                }
            }
            // Also reached when the codec list is empty.
            return false
        } catch (unused: Throwable) {
            // If the codec list cannot be read, assume the codec is available
            return true
        }
    }
}
