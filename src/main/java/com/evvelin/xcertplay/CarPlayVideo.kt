package com.evvelin.xcertplay

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evvelin.xcertplay.airplay.VideoInCar
import com.evvelin.xcertplay.media.ParkedReader
import com.evvelin.xcertplay.media.StatsProbe
import com.evvelin.xcertplay.orchestration.VideoInCarGate
import java.lang.ref.WeakReference

/**
 * A video that the iPhone hands over (a URL) played full screen in [CarPlayVideoActivity], only
 * while the car is parked: a [VideoInCarGate] owns that answer and is read once a second while a
 * video is wanted. The player's state goes back to the iPhone through [state].
 */
object CarPlayVideo {
    private const val TAG = "DiPlay-Video"
    private const val GATE_POLL_MS = 1_000L

    @JvmField @Volatile var appContext: Context? = null

    /** A seek asked for before the player was ready; the player applies it once prepared. */
    @JvmField @Volatile var pendingSeekMillis: Number? = null

    /** Whether the iPhone wants the video playing (its rate 1) rather than paused (rate 0). */
    @JvmField @Volatile var playing = false

    /** The URL of the video that the iPhone handed over, null when none is wanted. */
    @JvmField @Volatile var url: String? = null

    /** The last player failure, as the error code told to the iPhone; null while none. */
    @JvmField @Volatile var lastError: Int? = null

    private val handler = Handler(Looper.getMainLooper())
    private var gate: VideoInCarGate? = null
    private var screen: WeakReference<CarPlayVideoActivity>? = null

    private val poll = object : Runnable {
        override fun run() {
            val current = gate ?: return
            if (current.closed) return
            val parked = runCatching { current.readParked.read() }.getOrNull()
            // Only a car that says it is parked allows video; unknown counts as driving.
            val allowed = parked == true
            if (allowed != VideoInCar.allowed) {
                VideoInCar.allowed = allowed
                current.onChanged.onChanged(allowed)
            }
            handler.postDelayed(this, GATE_POLL_MS)
        }
    }

    /** The iPhone hands over [videoUrl], to start at [startMillis]: the video screen opens. */
    @JvmStatic
    fun play(context: Context, videoUrl: String, startMillis: Int) {
        appContext = context.applicationContext ?: context
        url = videoUrl
        lastError = null
        pendingSeekMillis = startMillis.takeIf { it > 0 }
        playing = true
        handler.post {
            if (gate == null) {
                gate = VideoInCarGate(ParkedReader { StatsProbe(video = CarPlayVideo).invoke() as Boolean? }, ChangeCallback { allowed ->
                    Log.i(TAG, "video in car " + if (allowed) "allowed (parked)" else "stopped (not parked)")
                    screen?.get()?.onAllowedChanged(allowed)
                })
                handler.post(poll)
            }
            val app = appContext ?: return@post
            screen?.get()?.takeIf { !it.isFinishing }?.recreate()
            runCatching {
                app.startActivity(Intent(app, CarPlayVideoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            }.onFailure { Log.w(TAG, "video screen could not open", it) }
        }
    }

    /** The iPhone set the rate: 0 pauses, anything else plays. */
    @JvmStatic
    fun setRate(rate: Double) {
        playing = rate != 0.0
        handler.post { screen?.get()?.player?.applyRate(playing) }
    }

    /** The iPhone scrubbed to [seconds]. */
    @JvmStatic
    fun seek(seconds: Double) {
        val millis = (seconds * 1000.0).toInt().coerceAtLeast(0)
        handler.post {
            val player = screen?.get()?.player
            if (player == null || player.currentPositionMillis() == null) pendingSeekMillis = millis else player.applySeek(millis)
        }
    }

    /** The iPhone stopped the video: the screen closes and the gate gives its answer back. */
    @JvmStatic
    fun stop() {
        url = null
        playing = false
        pendingSeekMillis = null
        handler.post {
            screen?.get()?.finish()
            screen = null
            gate?.close()
            gate = null
            handler.removeCallbacks(poll)
        }
    }

    /** The player's state for the iPhone; all zero while no video screen runs. */
    @JvmStatic
    fun state(): VideoInCar.PlayerState =
        screen?.get()?.player?.state() ?: VideoInCar.PlayerState(false, false, 0.0, 0.0, 0.0)

    /**
     * The player failed with [errorCode] (told to the iPhone); the screen shows [message] (a
     * string resource) and the video counts as paused.
     */
    @JvmStatic
    fun onPlayerFailed(errorCode: Int, message: Int) {
        Log.w(TAG, "video failed code=$errorCode")
        lastError = errorCode
        playing = false
        handler.post { screen?.get()?.showError(message) }
    }

    internal fun attach(activity: CarPlayVideoActivity) {
        screen = WeakReference(activity)
    }

    internal fun detach(activity: CarPlayVideoActivity) {
        if (screen?.get() === activity) screen = null
    }
}

/** Names the worker threads of the video and media paths by [kind] (11: the media recovery worker). */
class `CarPlayVideo$$ExternalSyntheticLambda0`(private val kind: Int) : java.util.concurrent.ThreadFactory {
    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, if (kind == 11) "media-recovery" else "carplay-video-$kind").apply { isDaemon = true }
}
