/*
 * Feeds video load samples into a shared VideoLoadGuard and, once they show playback falling
 * behind, posts a VideoLoadAdaptTask to the UI thread. Variant 0 takes VideoWindow samples and any
 * other variant takes LoadSecond samples. Both paths update the guard only while holding its lock,
 * and only while it is unconcluded with 60 fps or HEVC still on. The first sample that meets its
 * rule sets concluded, so at most one adaptation is posted per guard, after the lock is released.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.media.LoadSecond
import com.evvelin.xcertplay.media.VideoLoadGuard
import com.evvelin.xcertplay.media.VideoWindow
import java.util.Locale

class CarPlayHostActivityGuardAction(
    private val guard: VideoLoadGuard?,
    private val activity: CarPlayHostActivity,
    private val slot: Int,
    private val extra: Int,
    private val flag: Boolean,
    private val variant: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        if (variant == 0) {
            this.onWindow(value as VideoWindow)
        } else {
            this.onSecond(value as LoadSecond)
        }
    }

    private fun onWindow(window: VideoWindow) {
        // A null guard makes window samples a no-op; return@let leaves the whole let and releases
        // the lock.
        guard?.let { guard ->
            var adaptation: VideoLoadGuard.Adaptation? = null
            synchronized(guard) {
                if (guard.concluded || !(guard.sixtyFps || guard.hevc)) {
                    return@let
                }
                // A covered window wipes the history, so judgment restarts from fresh windows.
                if (window.covered) {
                    guard.recent.clear()
                } else {
                    guard.windows = guard.windows + 1
                    // The first window and windows below 5 fps are not judged
                    if (guard.windows != 1 && !(window.rxFps < 5.0)) {
                        guard.recent.addLast(window)
                        // Only the two newest judged windows are kept.
                        while (guard.recent.size > 2) {
                            guard.recent.removeFirst()
                        }
                        val deque = guard.recent
                        val sumOf = deque.sumOf { it.recoveries }
                        // A window counts when it received at least 20 fps but showed under 60% of
                        // that, e.g. rx 30 and shown 17, since 17 < 18.
                        val count = deque.count { it.rxFps >= 20.0 && it.shownFps < it.rxFps * 0.6 }
                        // Recoveries summed over the kept windows take priority; otherwise both
                        // kept windows must count.
                        val result = if (sumOf >= 2) {
                            "recoveries=$sumOf in 10s"
                        } else {
                            if (count < 2) {
                                null
                            } else {
                                "shown<60% of received in 2 windows"
                            }
                        }
                        if (result != null) {
                            guard.concluded = true
                            val last = deque.last()
                            // Passes the guard's current 60 fps and HEVC flags unchanged, with the
                            // reason and the newest window's rates.
                            adaptation = VideoLoadGuard.Adaptation(String.format(Locale.US, "%s (rx=%.1ffps shown=%.1ffps)", result, last.rxFps, last.shownFps), guard.sixtyFps, guard.hevc)
                        }
                    }
                }
            }
            if (adaptation != null) {
                activity.runOnUiThread(VideoLoadAdaptTask(activity, slot, adaptation, extra, flag, 1))
            }
        }
    }

    private fun onSecond(second: LoadSecond) {
        // Unlike window samples, second samples require a non-null guard.
        val guard = guard!!
        var adaptation: VideoLoadGuard.Adaptation? = null
        synchronized(guard) {
            if (guard.concluded || !(guard.sixtyFps || guard.hevc)) {
                return@synchronized
            }
            if (second.covered) {
                guard.seconds.clear()
            } else if (second.shown > 0 && guard.pictureSeconds < 2) {
                // The first seconds that show a picture are not judged
                guard.pictureSeconds = guard.pictureSeconds + 1
            } else if (guard.pictureSeconds >= 2 && second.rx >= 20) {
                // A second is marked bad when shown is under 75% of received (rx 30, shown 22: 22
                // < 22.5), overload drops reach 5, any recovery occurs, or the queue peaks at 8 or
                // more. Only seconds with rx of at least 20 after two picture seconds are
                // recorded.
                guard.seconds.addLast(second.shown.toDouble() < second.rx.toDouble() * 0.75 || second.overloadDrops >= 5 || second.recoveries > 0 || second.maxQueue >= 8)
                // A sliding window of the last four judged seconds.
                while (guard.seconds.size > 4) {
                    guard.seconds.removeFirst()
                }
                // Three bad seconds among up to four conclude the guard, e.g. bad, good, bad, bad.
                if (guard.seconds.count { it } >= 3) {
                    guard.concluded = true
                    val message = String.format(
                        Locale.US,
                        "%d of the last %d seconds with motion could not keep up (last: rx=%dfps shown=%dfps overloadDrops=%d recoveries=%d queueMax=%d)",
                        guard.seconds.count { it },
                        guard.seconds.size,
                        second.rx,
                        second.shown,
                        second.overloadDrops,
                        second.recoveries,
                        second.maxQueue
                    )
                    // Drop 60 fps first, then HEVC
                    adaptation = if (guard.sixtyFps) {
                        VideoLoadGuard.Adaptation(message, true, false)
                    } else {
                        VideoLoadGuard.Adaptation(message, false, true)
                    }
                }
            }
        }
        if (adaptation != null) {
            // Posted outside the lock with 0 as the last argument, where window samples pass 1.
            activity.runOnUiThread(VideoLoadAdaptTask(activity, slot, adaptation, extra, flag, 0))
        }
    }
}
