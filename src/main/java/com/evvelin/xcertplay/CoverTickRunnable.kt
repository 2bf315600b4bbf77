/*
 * Runs the host activity's periodic main-thread checks, with classId choosing the job: the cover
 * watch, the day/night refresh, the first-picture watch, the late USB permission poll, or the
 * panel-row redraw. Each job reads and writes fields on the shared CarPlayHostActivity, mostly
 * watch objects that the activity creates and clears. A job keeps running by posting this same
 * instance again on activity.mainHandler. Returning without a post ends that job's loop until
 * something posts it again. The first-picture job builds a new immutable FirstFrameWatch state on
 * each tick, stores it on the activity, and then acts on the lastAction it picked.
 */
package com.evvelin.xcertplay

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock
import android.text.format.Formatter
import com.carup.car.R
import com.renbedor.v11.FirstFrameInput
import com.evvelin.xcertplay.compat.systemService
import com.evvelin.xcertplay.orchestration.ConnectionLog
import com.evvelin.xcertplay.orchestration.FirstFrameWatch
import com.evvelin.xcertplay.orchestration.SetupProblem

// Main-thread ticks of the host activity; classId selects which tick this runnable performs.
class CoverTickRunnable(private val host: CarPlayHostActivity, private val classId: Int) : Runnable {
    /**
     * Any classId other than the four constants falls to the panel-row redraw in the else branch.
     * Every branch is a one-shot step, and only a postDelayed of this instance schedules the next
     * step.
     */
    override fun run() {
        when (classId) {
            CLASS_COVER -> {
                val activity = host
                // A null coverWatch means the watch was already stopped, so the tick ends without
                // posting again.
                val watch = activity.coverWatch ?: return
                // The watch only runs while the host page is hidden and the activity is alive.
                // Otherwise it is stopped instead of rescheduled.
                if (activity.pageVisible || activity.shuttingDown.get() || activity.isFinishing) {
                    activity.stopCoverWatch()
                    return
                }
                // Each of these conditions stops the watch before it can bring CarPlay forward: no
                // picture stream, a SunTimes start, a deliberate leave, a user stop, or the screen
                // being off or locked.
                if (!CarPlayBackgroundSession.pictureStream || SunTimes.anyStarted() || SunTimes.leftOnPurpose || HostLaunch.userStopped || activity.screenOffOrLocked()) {
                    activity.stopCoverWatch()
                    return
                }
                // This is on the uptime clock, so watch.startedAt and activity.coveredAtUptime
                // must be read from SystemClock.uptimeMillis too for these differences to mean
                // anything.
                val now = SystemClock.uptimeMillis()
                val top = CarPlayCover.topOfStack(activity)
                // The watch gives up after 15 minutes.
                if (!watch.finished && now - watch.startedAt > 900_000L) {
                    // Marking the watch finished here does not return at once. The check after the
                    // when block stops the watch on this same tick.
                    watch.finished = true
                }
                if (!watch.finished) {
                    when (top) {
                        CarPlayCover.Top.COVER -> {
                            watch.coverSeen = true
                            // A cover on top resets the launcher streak, so only back-to-back HOME
                            // ticks count. For example, ticks COVER, HOME, COVER, HOME never get
                            // homeInARow past 1.
                            watch.homeInARow = 0
                        }
                        CarPlayCover.Top.HOME -> {
                            // Launcher seen twice in a row after the cover: bring CarPlay back.
                            if (watch.coverSeen && ++watch.homeInARow >= 2) {
                                // With one-second ticks, the sequence COVER, HOME (1), HOME (2)
                                // triggers on the second HOME, about 2 s after the cover was last
                                // seen.
                                watch.finished = true
                                activity.stopCoverWatch()
                                activity.appendLog(
                                    "cover ended after " + (now - activity.coveredAtUptime) +
                                        " ms but the launcher came back instead of CarPlay: bringing CarPlay forward (it was in front before the cover)"
                                )
                                // runCatching keeps a failing startActivity from throwing out of
                                // the main-thread tick. The watch is already stopped either way.
                                runCatching {
                                    activity.startActivity(
                                        Intent(activity, CarPlayHostActivity::class.java)
                                            .addFlags(
                                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                                                    Intent.FLAG_ACTIVITY_NO_ANIMATION
                                            )
                                    )
                                    // Passing zero for both animations matches the NO_ANIMATION
                                    // flag, so the reorder happens without a transition.
                                    @Suppress("DEPRECATION")
                                    activity.overridePendingTransition(0, 0)
                                }
                                return
                            }
                        }
                        // UNKNOWN breaks the HOME streak but keeps coverSeen, so a later pair of
                        // HOME ticks can still trigger.
                        CarPlayCover.Top.UNKNOWN -> watch.homeInARow = 0
                    }
                }
                // This also catches the 15-minute expiry set above, since that path skips the when
                // block.
                if (watch.finished) {
                    activity.stopCoverWatch()
                    return
                }
                activity.mainHandler.postDelayed(this, 1_000L)
            }
            CLASS_SUN -> {
                val activity = host
                // Re-applies the day/night appearance and schedules the next check.
                activity.refreshAppearance()
                // This branch never stops itself: it always posts again, using the delay that
                // Appearance.recheckDelayMillis computes.
                activity.mainHandler.postDelayed(this, Appearance.recheckDelayMillis(activity))
            }
            CLASS_FIRST_FRAME -> {
                val activity = host
                // Without a firstFrameWatch the loop ends. Clearing the field is how the other
                // branches stop it.
                val prev = activity.firstFrameWatch ?: return
                // Once the watch has failed, it only keeps looking for a first picture that comes late.
                val failed = prev.subStep == FirstFrameWatch.SubStep.FAILED
                if (activity.shuttingDown.get()) return
                val sink = activity.sink
                val sinkState = sink?.mainPicture
                // If there is no sink or no mainPicture, all counters are zero or false. The
                // reached step then works out to WAITING_DATA.
                val stats = if (sink != null && sinkState != null) {
                    FirstFrameWatch.Counters(
                        bytes = sinkState.bytes.get(),
                        decoded = sinkState.decoded,
                        rendered = sinkState.rendered,
                        hasSurface = sinkState.hasSurface,
                    )
                } else {
                    FirstFrameWatch.Counters(0L, decoded = false, rendered = false, hasSurface = false)
                }
                if (failed) {
                    if (stats.rendered) {
                        activity.appendLog("first picture came after the 30 s failure (bytes=" + stats.bytes + "); failure cleared")
                        ConnectionProgress.pictureShown()
                        // Queued firstFrameTick posts are removed before the watch is cleared, so
                        // no later tick acts on the cleared field.
                        activity.mainHandler.removeCallbacks(activity.firstFrameTick)
                        activity.firstFrameWatch = null
                        return
                    }
                    // A failed watch keeps polling once a second, indefinitely, until a frame is
                    // rendered or the watch is cleared.
                    activity.mainHandler.postDelayed(this, 1_000L)
                    return
                }
                // All FirstFrameWatch timestamps (lastTickElapsed, stageSinceElapsed,
                // attemptSinceElapsed, keyFrameAtElapsed) are compared against elapsedRealtime.
                // The attempt budget therefore keeps counting through deep sleep.
                val nowMs = SystemClock.elapsedRealtime()
                val backgrounded = !activity.inFront
                var next: FirstFrameWatch.State
                // The step that was being waited for when the watch gives up.
                var waitedStep = prev.subStep
                // FAILED already returned above, so only a SHOWN state reaches the else branch.
                // There it is copied with lastAction cleared.
                if (prev.subStep != FirstFrameWatch.SubStep.SHOWN && prev.subStep != FirstFrameWatch.SubStep.FAILED) {
                    // The floor of 1 ms avoids dividing by zero when two ticks land in the same
                    // millisecond. For example, 262,144 new bytes over 1,000 ms gives 262,144
                    // bytes/s, which becomes rateKb 256 below.
                    val tickMs = (nowMs - prev.lastTickElapsed).coerceAtLeast(1L)
                    // If the byte counter drops, for example after a sink reset, the delta goes
                    // negative. coerceAtLeast(0) then reports a rate of 0 instead of a negative
                    // one.
                    val newBytes = stats.bytes - prev.bytes
                    // lastAction is reset to NONE on every tick, so an action only runs on the
                    // tick that chose it.
                    next = prev.copy(
                        lastTickElapsed = nowMs,
                        bytes = stats.bytes,
                        bytesPerSec = newBytes.coerceAtLeast(0L) * 1000L / tickMs,
                        hasSurface = stats.hasSurface,
                        behindHome = backgrounded,
                        lastAction = FirstFrameWatch.Action.NONE,
                    )
                    // The furthest step shown by the counters wins: rendered beats decoded, and
                    // decoded beats any bytes received.
                    val reached = when {
                        stats.rendered -> FirstFrameWatch.SubStep.SHOWN
                        stats.decoded -> FirstFrameWatch.SubStep.WAITING_DISPLAY
                        stats.bytes > 0L -> FirstFrameWatch.SubStep.WAITING_DECODE
                        else -> FirstFrameWatch.SubStep.WAITING_DATA
                    }
                    // Steps only move forward; a new step restarts its own clock.
                    if (reached.ordinal > next.subStep.ordinal) {
                        // Advancing resets stageSinceElapsed, which restarts the 4 s, 5 s and 10 s
                        // stage timers below, and clears any stale errorCode. The ordinal
                        // comparison depends on SubStep being declared in order of progress.
                        next = next.copy(subStep = reached, stageSinceElapsed = nowMs, errorCode = null)
                    }
                    val hasSurface = next.hasSurface
                    val step = next.subStep
                    // Kept outside the if block so the timeout message can name the step being
                    // waited on after next.subStep has become FAILED.
                    waitedStep = step
                    val keyFrameRequests = next.keyFrameRequests
                    val wireless = next.wireless
                    if (step != FirstFrameWatch.SubStep.SHOWN) {
                        val attemptMs = nowMs - next.attemptSinceElapsed
                        val stageMs = nowMs - next.stageSinceElapsed
                        // The 30 s budget runs from attemptSinceElapsed, not from the stage start,
                        // so moving to a new step does not extend it. For example, if data arrives
                        // at 20 s but decoding stalls, the watch still fails at 30 s.
                        if (attemptMs >= 30_000L) {
                            // WAITING_DISPLAY falls to the else arm and gets the NOSURFACE code.
                            val code = when (step) {
                                FirstFrameWatch.SubStep.WAITING_DATA -> if (wireless) "WL-37-NODATA" else "WD-23-NODATA"
                                FirstFrameWatch.SubStep.WAITING_DECODE ->
                                    if (hasSurface) {
                                        if (wireless) "WL-37-DECODE" else "WD-23-DECODE"
                                    } else {
                                        if (wireless) "WL-37-NOSURFACE" else "WD-23-NOSURFACE"
                                    }
                                else -> if (wireless) "WL-37-NOSURFACE" else "WD-23-NOSURFACE"
                            }
                            // Once FAILED, later ticks take the early branch at the top, which
                            // only waits for a late rendered frame.
                            next = next.copy(
                                subStep = FirstFrameWatch.SubStep.FAILED,
                                errorCode = FirstFrameInput.reason(activity, code),
                                lastAction = FirstFrameWatch.Action.STOP_WITH_TIMEOUT,
                            )
                        } else {
                            // Long.MAX_VALUE stands for "never asked", so every "time since last
                            // key frame" threshold passes until the first request is made.
                            val sinceKeyFrameMs = if (keyFrameRequests == 0) {
                                Long.MAX_VALUE
                            } else {
                                nowMs - next.keyFrameAtElapsed
                            }
                            when (step) {
                                FirstFrameWatch.SubStep.WAITING_DATA -> {
                                    // The first request comes 10 s into WAITING_DATA, and later
                                    // ones at least 10 s after the previous one. For example, if
                                    // the stage starts at attempt 0 s, requests go out at 10 s and
                                    // 20 s, and the watch fails at 30 s.
                                    if (stageMs >= 10_000L && sinceKeyFrameMs >= 10_000L) {
                                        next = FirstFrameWatch.keyFrame(next, nowMs, if (wireless) "WL-37-NODATA" else "WD-23-NODATA")
                                    }
                                }
                                FirstFrameWatch.SubStep.WAITING_DECODE, FirstFrameWatch.SubStep.WAITING_DISPLAY -> {
                                    val decoding = step == FirstFrameWatch.SubStep.WAITING_DECODE && hasSurface
                                    // Bringing the host forward for a missing Surface happens at
                                    // most once per attempt, because forcedFront guards it.
                                    if (!hasSurface && !next.forcedFront && stageMs >= 4_000L) {
                                        next = next.copy(
                                            forcedFront = true,
                                            errorCode = if (wireless) "WL-37-NOSURFACE" else "WD-23-NOSURFACE",
                                            lastAction = FirstFrameWatch.Action.FORCE_HOST_FRONT,
                                        )
                                    } else if (decoding && stageMs >= 5_000L && keyFrameRequests == 0) {
                                        next = FirstFrameWatch.keyFrame(
                                            next,
                                            nowMs,
                                            FirstFrameInput.reason(activity, if (wireless) "WL-37-DECODE" else "WD-23-DECODE"),
                                        )
                                    } else if (decoding && !next.downgraded && keyFrameRequests > 0 && sinceKeyFrameMs >= 5_000L) {
                                        val downgrade = next.copy(
                                            downgraded = true,
                                            errorCode = if (wireless) "WL-37-DECODE" else "WD-23-DECODE",
                                            lastAction = FirstFrameWatch.Action.DOWNGRADE_CODEC,
                                        )
                                        // A wired link downgrades directly. A wireless link asks
                                        // FirstFrameInput.afterKeyFrameRequest: 0 changes nothing,
                                        // 1 asks for another key frame, and any other value
                                        // downgrades.
                                        if (!wireless) {
                                            next = downgrade
                                        } else {
                                            when (FirstFrameInput.afterKeyFrameRequest(activity, keyFrameRequests)) {
                                                0 -> Unit
                                                1 -> next = FirstFrameWatch.keyFrame(
                                                    next,
                                                    nowMs,
                                                    FirstFrameInput.reason(activity, if (wireless) "WL-37-DECODE" else "WD-23-DECODE"),
                                                )
                                                else -> next = downgrade
                                            }
                                        }
                                    }
                                }
                                else -> Unit
                            }
                        }
                    }
                } else {
                    next = prev.copy(lastAction = FirstFrameWatch.Action.NONE)
                }
                // The new state is stored before any side effects run, so a restart or an activity
                // start below sees the updated watch.
                activity.firstFrameWatch = next
                val exec = activity.airPlayCommandExecutor
                val rateKb = (next.bytesPerSec / 1024L).toInt()
                // This is measured from the start of the attempt, not the stage, and is used in
                // the log and progress text.
                val inMs = SystemClock.elapsedRealtime() - next.attemptSinceElapsed
                // Transitions are logged only when the step changes, not on every tick.
                if (next.subStep != prev.subStep) {
                    PictureDiagnostics.event(activity, "watch-transition")
                    activity.appendLog(
                        "first picture: " + prev.subStep + " -> " + next.subStep + " after " + inMs +
                            "ms bytes=" + next.bytes + " rate=" + rateKb + "KB/s surface=" + next.hasSurface
                    )
                    ConnectionLog.note(ConnectionLog.Layer.VIDEO, "first-picture", "" + next.subStep + " bytes=" + next.bytes + " ms=" + inMs)
                }
                // A codec downgrade or a timeout already reported its own progress.
                var progressReported = false
                when (next.lastAction) {
                    FirstFrameWatch.Action.REQUEST_KEYFRAME -> {
                        activity.appendLog("first picture: " + next.errorCode + "; asking the iPhone for a key frame (#" + next.keyFrameRequests + ")")
                        // The key frame request is a socket write, so it runs off the main thread.
                        val session = activity.activeAirPlaySession
                        // If there is no session or the executor has shut down, no request is sent
                        // on this tick.
                        if (session != null && !exec.isShutdown) {
                            exec.execute(Runnable { activity.airPlaySink.sendKeyFrame(session) })
                        }
                    }
                    FirstFrameWatch.Action.FORCE_HOST_FRONT -> {
                        activity.appendLog(
                            "first picture: " + next.errorCode + " — video arrives (" +
                                rateKb + " KB/s) but there is no Surface; bringing CarPlay forward",
                        )
                        // A failing activity start is swallowed, and the watch keeps ticking.
                        runCatching {
                            activity.startActivity(
                                Intent(activity, CarPlayHostActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                            )
                        }
                    }
                    FirstFrameWatch.Action.DOWNGRADE_CODEC -> {
                        val reason = "first picture: " + next.errorCode +
                            ": " + next.bytes + " bytes received (" + rateKb +
                            " KB/s) but the decoder produced no frame after a key frame request"
                        // Only one reconnection at 30 fps H.264 per session; nothing is saved.
                        if (activity.sessionForce30Fps && activity.sessionForceH264) {
                            activity.appendLog(reason + "; already at 30 fps H.264 for this session")
                        } else {
                            activity.sessionForce30Fps = true
                            activity.sessionForceH264 = true
                            PictureDiagnostics.event(activity, "watch-reconnect")
                            val text = reason + "; reconnecting once at 30 fps H.264 for this session only (nothing saved)"
                            activity.appendLog(text)
                            ConnectionProgress.handled(activity.getString(R.string.pic_downgraded))
                            // restartCarPlay is only reached when at least one of the two session
                            // flags was still false. Both flags are set first, so a second
                            // downgrade in the same session only logs.
                            activity.restartCarPlay(text)
                        }
                        progressReported = true
                    }
                    FirstFrameWatch.Action.STOP_WITH_TIMEOUT -> {
                        // A missing errorCode becomes an empty string for the log and the progress
                        // entry.
                        val errorCode = next.errorCode ?: ""
                        // The failure is marked confirmed only if some video bytes arrived during
                        // the attempt.
                        val confirmed = next.bytes > 0L
                        // The cause is chosen from waitedStep, the step at the moment of timeout,
                        // because next.subStep is already FAILED here.
                        val cause = when (waitedStep) {
                            FirstFrameWatch.SubStep.WAITING_DATA ->
                                activity.getString(R.string.pic_fail_no_data, next.keyFrameRequests)
                            FirstFrameWatch.SubStep.WAITING_DECODE ->
                                if (!next.hasSurface) {
                                    activity.getString(R.string.pic_fail_no_surface, Formatter.formatShortFileSize(activity, next.bytes))
                                } else {
                                    activity.getString(
                                        R.string.pic_fail_decode,
                                        Formatter.formatShortFileSize(activity, next.bytes),
                                        Build.VERSION.RELEASE,
                                        if (activity.hevcDecision().use) "H.265" else "H.264",
                                    )
                                }
                            else ->
                                activity.getString(R.string.pic_fail_no_surface, Formatter.formatShortFileSize(activity, next.bytes))
                        }
                        val message = FirstFrameInput.timeoutDetail(activity, errorCode, cause)
                        PictureDiagnostics.event(activity, "watch-timeout")
                        activity.appendLog("first picture: stopped waiting after " + inMs + "ms — " + errorCode + " " + message)
                        ConnectionLog.note(ConnectionLog.Layer.VIDEO, "first-picture-timeout", errorCode + " bytes=" + next.bytes + " surface=" + next.hasSurface)
                        // The short message is left empty. The full text goes in detail, alongside
                        // the error code.
                        ConnectionProgress.picture(
                            ConnectionProgress.Picture(line = "", failedCode = errorCode, failedReason = message, dataSeen = confirmed),
                        )
                        progressReported = true
                    }
                    else -> Unit
                }
                if (!progressReported) {
                    // SHOWN is the end state: progress is marked shown, queued ticks are removed,
                    // and the watch is cleared without posting again.
                    if (next.subStep == FirstFrameWatch.SubStep.SHOWN) {
                        activity.appendLog("first picture shown after " + inMs + "ms (bytes=" + next.bytes + ")")
                        ConnectionProgress.pictureShown()
                        activity.mainHandler.removeCallbacks(activity.firstFrameTick)
                        activity.firstFrameWatch = null
                        return
                    }
                    // WAITING_DISPLAY, meaning decoded but not yet rendered, falls to the else arm
                    // and reports pic_decoded.
                    val message = when (next.subStep) {
                        FirstFrameWatch.SubStep.WAITING_DATA ->
                            if (next.keyFrameRequests > 0) {
                                activity.getString(R.string.pic_keyframe_asked, next.keyFrameRequests)
                            } else {
                                activity.getString(R.string.pic_wait_data)
                            }
                        FirstFrameWatch.SubStep.WAITING_DECODE ->
                            if (!next.hasSurface) {
                                activity.getString(R.string.pic_no_surface, rateKb)
                            } else {
                                activity.getString(R.string.pic_receiving, rateKb)
                            }
                        else -> activity.getString(R.string.pic_decoded)
                    }
                    val hasData = next.bytes > 0L
                    ConnectionProgress.picture(ConnectionProgress.Picture(line = message, dataSeen = hasData))
                }
                // A FAILED state is posted again too, so the next tick enters the late-picture
                // branch at the top.
                if (next.subStep != FirstFrameWatch.SubStep.SHOWN) {
                    activity.mainHandler.postDelayed(this, 1_000L)
                }
            }
            CLASS_RETRY -> {
                // Polls for a USB permission given late to an Apple device (vendor id 0x05AC).
                val activity = host
                val problem = activity.setupProblem
                // The poll ends silently once the problem changes, wireless is enabled, or
                // shutdown begins.
                if (problem != SetupProblem.USB_PERMISSION_UNANSWERED || activity.wirelessEnabled || activity.shuttingDown.get()) return
                // A missing UsbManager or an exception while reading the device list both give
                // null. That counts as "not yet permitted" and leads to another poll.
                val usbPermitted = activity.systemService(UsbManager::class.java)?.let { manager ->
                    runCatching {
                        manager.deviceList.values.any { candidate ->
                            candidate.vendorId == 0x05AC && manager.hasPermission(candidate)
                        }
                    }.getOrNull()
                }
                if (usbPermitted != true) {
                    activity.mainHandler.postDelayed(this, 1_000L)
                    return
                }
                activity.appendLog("USB permission given late in the open dialog; wired setup starts again by itself")
                // Wired retry bookkeeping is reset before the restart, so the new attempt starts
                // with a fresh counter and no remembered problem.
                activity.wiredRetryStopped = false
                activity.reconnectAttempts = 0
                activity.lastWiredProblem = null
                activity.clearProblem()
                activity.restartCarPlay("Reconnecting: USB access was given late")
            }
            else -> {
                // Redraws the panel row every second while the page is visible.
                val activity = host
                val handler = activity.mainHandler
                // Removing pending posts first means extra posts of this runnable cannot stack
                // into several parallel redraw loops.
                handler.removeCallbacks(this)
                // The loop ends once the page is hidden or the host is destroyed, and it needs a
                // new post to resume.
                if (activity.pageVisible && !activity.hostDestroyed) {
                    activity.renderPanelRow()
                    handler.postDelayed(this, 1_000L)
                }
            }
        }
    }

    /**
     * The four ids choose a branch in run. Any other value selects the panel-row redraw.
     */
    companion object {
        const val CLASS_COVER = 0
        const val CLASS_SUN = 1
        const val CLASS_FIRST_FRAME = 2
        const val CLASS_RETRY = 3
    }
}
