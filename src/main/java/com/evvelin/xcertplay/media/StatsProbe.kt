/*
 * Bundles many zero-argument actions into one callable type, where the integer classId chosen at
 * construction picks which action invoke performs on the stored receiver. Each secondary
 * constructor pairs a receiver with either a fixed id or a caller-supplied one. invoke casts the
 * receiver to the type that its id expects and returns that action's result, which may be a status
 * string, a Boolean, a timestamp or null. Bridge actions run their updates inside synchronized
 * blocks on each bridge's lock.
 */
package com.evvelin.xcertplay.media

import android.os.SystemClock
import androidx.activity.OnBackPressedDispatcher
import com.evvelin.xcertplay.CarPlayHostActivity
import com.evvelin.xcertplay.CarPlayVideo
import com.evvelin.xcertplay.diagnostics.LogcatRedaction
import com.evvelin.xcertplay.hud.BydBatteryStatus
import com.evvelin.xcertplay.hud.BydClusterBridge
import com.evvelin.xcertplay.hud.BydHudBridge
import com.evvelin.xcertplay.hud.BydParcel
import com.evvelin.xcertplay.hud.BydStandaloneNavigationBridge
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.orchestration.CarPlayController

/**
 * Zero-argument function references sharing one class; [classId] selects the target.
 */
internal class StatsProbe private constructor(private val classId: Int, private val receiver: Any) : () -> Any? {
    /**
     * Maps an id to a singleton receiver: 10 and 12 use BydHudBridge, 13 uses the standalone
     * navigation INSTANCE, and 11 or any other id uses BydClusterBridge.
     */
    constructor(classId: Int) : this(
        classId,
        when (classId) {
            10 -> BydHudBridge
            11 -> BydClusterBridge
            12 -> BydHudBridge
            13 -> BydStandaloneNavigationBridge.INSTANCE
            else -> BydClusterBridge
        },
    )
    constructor(decoder: VideoDecoder) : this(0, decoder)
    constructor(dispatcher: OnBackPressedDispatcher) : this(1, dispatcher)
    /**
     * Takes any receiver under id 2, and invoke later casts it to OnBackPressedDispatcher.
     */
    constructor(dispatcher: Any) : this(2, dispatcher)
    constructor(activity: CarPlayHostActivity, classId: Int) : this(classId, activity)
    constructor(video: CarPlayVideo) : this(17, video)
    constructor(redaction: LogcatRedaction) : this(5, redaction)
    constructor(status: BydBatteryStatus, classId: Int) : this(classId, status)
    constructor(manager: LegacySoftApManager, classId: Int) : this(classId, manager)
    constructor(controller: CarPlayController) : this(16, controller)

    /**
     * The id must match the receiver's type; for example, id 7 with a VideoDecoder fails its cast
     * with ClassCastException. Id 17 and any unlisted id fall through to else.
     */
    override fun invoke(): Any? {
        return when (classId) {
        0 -> {
            val d = receiver as VideoDecoder
            val nowNs = System.nanoTime()
            val idrNs = d.lastIdrNs
            // A zero IDR timestamp yields -1; otherwise nanoseconds become milliseconds, so a
            // 2_500_000_000 ns gap reports 2500.
            val idrAge = if (idrNs == 0L) -1L else (nowNs - idrNs) / 1_000_000
            val pending = d.inFlight
            val keyLatency = d.lastKeyLatencyMs
            val configSize = "${d.configWidth}x${d.configHeight}"
            val requestedSize = "${d.width}x${d.height}"
            val surface = d.surfacePath
            val releaseGap = d.lastReleaseMs
            val recoveredAt = d.lastRecoveryNs
            // True only if a recovery happened within the last 60 seconds.
            val weak = recoveredAt != 0L && nowNs - recoveredAt < 60_000_000_000L
            // Reports -1 when the memory source is absent or its call throws.
            val memory = d.memoryMb?.runCatching { invoke().toLong() }?.getOrDefault(-1L) ?: -1L
            val linkQuality = VideoStats.link
            "inFlight=$pending sinceIdrMs=$idrAge keyLatencyMs=$keyLatency " +
                "config=$configSize requested=$requestedSize surfacePath=$surface releaseMs=$releaseGap " +
                "weak=$weak availMb=$memory link=$linkQuality"
        }

        // androidx.activity 1.2.4 has no system back callback to update: what is left of the
        // update is reading whether any callback is enabled.
        1 -> {
            (receiver as OnBackPressedDispatcher).hasEnabledCallbacks()
        }

        2 -> {
            (receiver as OnBackPressedDispatcher).hasEnabledCallbacks()
        }

        3 -> (receiver as CarPlayHostActivity).onSessionTakenOver()
        4 -> (receiver as CarPlayHostActivity).onSessionTakenOver()
        5 -> {
            for (sample in LogcatRedaction.selfTestSamples) {
                // Splits each sample at its last '|', so "a|b|c" gives line "a|b" and field "c".
                val line = (sample as String).substringBeforeLast('|')
                val field = (sample as String).substringAfterLast('|')
                // Fails as soon as a field is still present in the masked line, ignoring case;
                // null means every sample was masked.
                if (LogcatRedaction.maskFields(line).contains(field, ignoreCase = true)) {
                    return "\"$field\" survived"
                }
            }
            null
        }

        6 -> {
            // Ignores the receiver and returns milliseconds since boot.
            SystemClock.elapsedRealtime()
        }

        7 -> (receiver as BydBatteryStatus).poll()
        8 -> (receiver as BydBatteryStatus).poll()
        9 -> {
            val bridge = receiver as BydClusterBridge
            // Sends an end when something was sent but the route has no current entry; otherwise
            // it counts ticks and resends once the count reaches 5.
            val updatePresentation = { b: BydClusterBridge ->
                if (b.lastSent != null && b.route.currentApple() == null) b.sendEndLocked()
                else if (++b.ticksSinceSend >= 5) b.sendCurrentLocked(true)
            }
            synchronized(bridge.lock) {
                updatePresentation(bridge)
            }
        }

        10 -> {
            val bridge = receiver as BydHudBridge
            // Starts binding only when there is no binder and no bind in progress, then sends the
            // current state either way.
            val connectDisplay = { b: BydHudBridge ->
                if (b.binder == null && !b.binding) b.bindLocked()
                b.sendCurrentLocked()
            }
            synchronized(bridge.lock) {
                connectDisplay(bridge)
            }
        }

        11 -> {
            val bridge = receiver as BydClusterBridge
            // Sends an end only if the bridge is available and something was already sent.
            val endSession = { b: BydClusterBridge ->
                b.route.clear()
                if (b.available && b.lastSent != null) b.sendEndLocked()
            }
            synchronized(bridge.lock) {
                endSession(bridge)
            }
        }

        12 -> {
            val bridge = receiver as BydHudBridge
            val endSession = { b: BydHudBridge ->
                b.route.clear()
                b.clearHudLocked()
            }
            synchronized(bridge.lock) {
                endSession(bridge)
            }
        }

        13 -> {
            val bridge = receiver as BydStandaloneNavigationBridge
            // Works on route, output and lock held at class level, not on the instance.
            val endSession = { b: BydStandaloneNavigationBridge ->
                BydStandaloneNavigationBridge.route.clear()
                BydStandaloneNavigationBridge.output?.session?.clear()
            }
            synchronized(BydStandaloneNavigationBridge.lock) {
                endSession(bridge)
            }
        }

        14 -> {
            (receiver as LegacySoftApManager).checkOpen()
        }

        15 -> {
            (receiver as LegacySoftApManager).checkOpen()
        }

        16 -> {
            (receiver as CarPlayController).checkIphoneAvailability()
        }

        else -> {
            val context = CarPlayVideo.appContext ?: return null
            // A null reading fails the range test, so this case returns null.
            val value = BydParcel.value(
                BydParcel.shell.run(context.applicationContext, "service call autoservice 5 i32 1011 i32 555745336"),
            )?.toInt()
            // Only readings 1..4 are valid; 1 means parked
            (value in 1..4).takeIf { it }?.let { value == 1 }
        }
        }
    }
}
