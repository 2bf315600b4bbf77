/*
 * Wraps a two-argument function whose behavior is fixed by classId at construction, together with
 * static one-line accessors for platform fields, enum constants and casts. A classId of 5 answers
 * false, and every other classId reports a player failure to CarPlayVideo.
 */
package com.evvelin.xcertplay.compat

import android.graphics.Insets
import android.media.MediaCodec
import android.net.wifi.SoftApConfiguration
import android.os.Trace
import android.util.Range
import com.carup.car.R
import com.evvelin.xcertplay.CarPlayVideo
import java.security.CryptoPrimitive
import java.security.cert.Extension
import java.security.cert.PKIXRevocationChecker

/** Two-argument callback selected by [classId], plus small static accessors. */
class InterfaceScopeLambda(private val classId: Int) : (Any?, Any?) -> Any? {
    /**
     * Both arguments arrive untyped, and the classId branch decides how they are read.
     */
    override fun invoke(first: Any?, second: Any?): Any? = when (classId) {
        5 -> false
        else -> {
            // first must be an Int or this throws ClassCastException; a null second falls back to
            // the video_cannot_play string resource. The branch returns Unit.
            CarPlayVideo.onPlayerFailed(first as Int, second as Int? ?: R.string.video_cannot_play)
            Unit
        }
    }

    companion object {
        @JvmStatic
        fun insetsBottom(insets: Insets): Int = insets.bottom

        @JvmStatic
        fun bufferSize(info: MediaCodec.BufferInfo): Int = info.size

        @JvmStatic
        fun bufferOffset(info: MediaCodec.BufferInfo): Int = info.offset

        @JvmStatic
        fun bufferFlags(info: MediaCodec.BufferInfo): Int = info.flags

        @JvmStatic
        fun softApConfigurationClass(): Class<*> = SoftApConfiguration::class.java

        @JvmStatic
        fun noFallbackOption(): PKIXRevocationChecker.Option = PKIXRevocationChecker.Option.NO_FALLBACK

        /**
         * null passes through, but a non-null value that is not a Range throws ClassCastException.
         */
        @JvmStatic
        fun asRange(value: Any?): Range<*>? = value as Range<*>?

        @JvmStatic
        fun keyAgreementPrimitive(): CryptoPrimitive = CryptoPrimitive.KEY_AGREEMENT

        @JvmStatic
        fun traceClass(): Class<*> = Trace::class.java

        @JvmStatic
        fun isRevocationChecker(value: Any?): Boolean = value is PKIXRevocationChecker

        @JvmStatic
        fun messageDigestPrimitive(): CryptoPrimitive = CryptoPrimitive.MESSAGE_DIGEST

        /**
         * Same cast rule as asRange: null passes, and any other non-Extension value throws.
         */
        @JvmStatic
        fun asExtension(value: Any?): Extension? = value as Extension?
    }
}
