package com.evvelin.xcertplay

import android.os.Handler
import android.os.Looper
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.compat.CodecAvailability
import com.evvelin.xcertplay.compat.RealApi

/**
 * The initializers of the app's lazily computed values, picked by [id]; each runs once, under the
 * lock of the lazy that holds it:
 * 2 whether the VideoView player can be used, 3 whether the MediaExtractor / MediaCodec pipeline
 * can ([PlatformVideoPlayer]), 12 whether legacy wired mode is forced
 * (`compat.LegacyWiredOverride`), 25 the handler of the radio keep-alive's screen-off timer
 * (`network.WirelessRadioKeepAlive`).
 */
class `SessionLogFile$$ExternalSyntheticLambda1`(private val id: Int) : () -> Any {
    override fun invoke(): Any = when (id) {
        // VideoView plays through MediaPlayer: both classes must be present in this runtime.
        2 -> runCatching {
            Class.forName("android.widget.VideoView")
            Class.forName("android.media.MediaPlayer")
            true
        }.getOrDefault(false)
        // MediaExtractor and MediaCodec arrive together at API 16; the pipeline also needs an
        // H.264 decoder to hand the track to.
        3 -> RealApi.SDK_INT >= 16 && CodecAvailability.has("video/avc", false)
        // Forced only on request, through the debug property (1 forces it); unset means the
        // framework's USB calls are used where the API level has them.
        12 -> ObjectsCompat.readDebugProperty("debug.renbedor.legacy_wired").trim() == "1"
        // The screen-off timer is posted and removed on the main thread.
        25 -> Handler(Looper.getMainLooper())
        else -> throw IllegalArgumentException("no lazy value with id $id")
    }
}
