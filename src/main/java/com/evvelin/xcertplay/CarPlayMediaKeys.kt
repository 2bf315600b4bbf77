package com.evvelin.xcertplay

import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import com.evvelin.xcertplay.compat.RealApi

/**
 * Receives what the iPhone's media should do (play, pause, next, previous) from the head unit's
 * keys, so that they reach the projection: through a [MediaSession] on API 21+, or through the
 * MEDIA_BUTTON receiver ([WheelMediaButtonReceiver]) on older releases. The keys go on to the
 * one [listener] that can deliver them to the iPhone.
 */
object CarPlayMediaKeys {
    private const val TAG = "xcertplay-keys"

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /** True while the legacy MEDIA_BUTTON receiver is registered with the AudioManager (API < 21). */
    @JvmField @Volatile var legacyReceiverOn = false

    /** Where the media keys go: the link that can send them to the iPhone. */
    @JvmField @Volatile var listener: CarPlayMediaKeysListener? = null

    /** While the wheel keys are being learnt, the learning screen takes each key first. */
    @JvmField @Volatile var learner: ((KeyEvent, WheelKeySource) -> Boolean)? = null

    private var session: MediaSession? = null

    /**
     * Makes this app the target of the media keys: a media session that says it plays (so the
     * system routes the keys here), or the legacy receiver.
     */
    @JvmStatic
    fun attach(context: Context) {
        mainHandler.post {
            if (session != null || legacyReceiverOn) return@post
            val app = context.applicationContext ?: context
            if (RealApi.SDK_INT >= 21) {
                runCatching {
                    val media = MediaSession(app, "carup-carplay")
                    media.setCallback(CarPlayMediaCallback(
                        MediaKeyCallback(0),
                        ChoiceDialogActions(6),
                        MediaKeyCallback(2),
                    ), mainHandler)
                    @Suppress("DEPRECATION")
                    media.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
                    media.setPlaybackState(state(false))
                    media.isActive = true
                    session = media
                }.onFailure { Log.w(TAG, "media session unavailable", it) }
            } else {
                val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                runCatching {
                    @Suppress("DEPRECATION")
                    audio?.registerMediaButtonEventReceiver(ComponentName(app, WheelMediaButtonReceiver::class.java))
                    legacyReceiverOn = audio != null
                }
            }
        }
    }

    /** Gives the media keys back to the system (the projection ended). */
    @JvmStatic
    fun detach(context: Context) {
        mainHandler.post {
            session?.let { runCatching { it.isActive = false; it.release() } }
            session = null
            if (legacyReceiverOn) {
                val app = context.applicationContext ?: context
                val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                @Suppress("DEPRECATION")
                runCatching { audio?.unregisterMediaButtonEventReceiver(ComponentName(app, WheelMediaButtonReceiver::class.java)) }
                legacyReceiverOn = false
            }
        }
    }

    /** The iPhone's media audio started or stopped: the session tells the system the same. */
    @JvmStatic
    fun mediaAudioChanged(playing: Boolean) {
        mainHandler.post { session?.let { runCatching { it.setPlaybackState(state(playing)) } } }
    }

    private fun state(playing: Boolean): PlaybackState = PlaybackState.Builder()
        .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
            PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS)
        .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
        .build()

    /**
     * A MEDIA_BUTTON broadcast with [event] from [source]: handled like a media session's button
     * (learning first, then the wheel-key actions, then the transport). True when it was taken.
     */
    fun onMediaButtonBroadcast(context: Context, event: KeyEvent, source: WheelKeySource): Boolean {
        Log.i(TAG, "media button ${KeyEvent.keyCodeToString(event.keyCode)} action=${event.action} from ${source.name}")
        return QrBitmap.handle(event, source, MediaKeyCallback(2), ChoiceDialogActions(6), MediaKeyCallback(0))
    }

    /** Sends the transport command [code] ([name]) to the iPhone; false when nothing can deliver it. */
    @JvmStatic
    fun send(code: Int, name: String): Boolean {
        val target = listener
        if (target == null) {
            Log.i(TAG, "media key $name ($code): no CarPlay link to send it on")
            return false
        }
        return runCatching { target.onMediaKey(code, name) }.getOrDefault(false)
    }
}

/** A link that delivers the head unit's media keys (transport [code] and its [name]) to the iPhone. */
fun interface CarPlayMediaKeysListener {
    fun onMediaKey(code: Int, name: String): Boolean
}

/**
 * The media-key callbacks, picked by [kind]: 0 sends a transport command `(code, name)`, 1 is a
 * display change `(what, displayId)` for the projection screen's cluster, 2 offers a key
 * `(KeyEvent, WheelKeySource)` to the wheel-key learning and answers whether it was taken.
 */
class MediaKeyCallback(private val kind: Int, private val host: CarPlayHostActivity? = null) : (Any?, Any?) -> Any? {
    /** The display-change callback of [host]'s cluster watcher. */
    constructor(host: CarPlayHostActivity) : this(1, host)

    override fun invoke(first: Any?, second: Any?): Any? = when (kind) {
        0 -> CarPlayMediaKeys.send(first as Int, second as String)
        1 -> {
            val activity = host
            if (activity != null && !activity.isFinishing && !activity.shuttingDown.get()) {
                activity.appendLog("cluster display ${first as String}: ${second as Int}")
                GenericClusterPlaceholder.ensure(activity)
            }
            Unit
        }
        else -> CarPlayMediaKeys.learner?.invoke(first as KeyEvent, second as WheelKeySource) ?: false
    }
}
