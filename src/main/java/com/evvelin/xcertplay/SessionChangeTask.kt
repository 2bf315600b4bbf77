/*
 * Applies an AirPlay session's end or start to the host activity, with classId choosing which. The
 * primary constructor defaults to 0, which means the session ended; the secondary constructor
 * passes 1, which means it became active. Both compare the captured generation with
 * activity.restartGeneration, so a task left over from an earlier restart changes little. Ending
 * clears the session, tears down the first-picture watch and reconnects from scratch. Activation
 * marks ConnectionProgress as connected, arms the first-picture watch with its first tick after
 * one second, resets retry and USB tracking, and passes dark mode to the session.
 */
package com.evvelin.xcertplay

import android.os.SystemClock
import com.carup.car.R
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.orchestration.ConnectionLog
import com.evvelin.xcertplay.orchestration.FirstFrameWatch

class SessionChangeTask(
    private val activity: CarPlayHostActivity,
    private val session: AirPlaySession,
    private val generation: Int,
    private val classId: Int = 0,
) : Runnable {

    /**
     * Takes its arguments in a different order and always selects the session-active branch.
     */
    constructor(generation: Int, activity: CarPlayHostActivity, session: AirPlaySession)
            : this(activity, session, generation, 1)


    override fun run() {
        when (classId) {
            0 -> {
        // Cleared only if this session is still the active one, so a late end for an old session
        // cannot drop a newer one.
        if (activity.activeAirPlaySession == session) activity.activeAirPlaySession = null
        if (generation == activity.restartGeneration) {
            // Only the current session's first-picture watch is torn down: a
            // stale session ending late must leave the next one's watch alone.
            activity.mainHandler.removeCallbacks(activity.firstFrameTick)
            activity.firstFrameWatch = null
            ConnectionProgress.picture(null)
        }
        // The stall mark and the background flag are reset even for a stale generation.
        activity.showLinkStalled(false)
        CarPlayBackgroundSession.active = false
        // Reconnect always starts from scratch.
        if (generation == activity.restartGeneration) {
            ConnectionProgress.lost(false)
            activity.activeScreenStreamTypes.clear()
            activity.homeInsteadOfWaitingPage("CarPlay session ended", true)
            val ended = activity.getString(R.string.carplay_session_ended_reconnecting)
            activity.showStage(ended)
            activity.appendLog("AirPlay session ended; reconnecting from scratch")
            activity.reconnectAfterLoss("AirPlay session ended", activity.sessionLostProblem(), null)
        }
            }
            else -> {
        // An activation from a stale generation is ignored entirely.
        if (generation == activity.restartGeneration) {
            activity.activeAirPlaySession = session
            activity.showLinkStalled(false)
            CarPlayBackgroundSession.active = true
            val wireless = activity.wirelessEnabled
            // Evidence carries over only within the same link mode; a live
            // wireless session also proves that WiFi was joined and the car found.
            synchronized(ConnectionProgress) {
                val state = ConnectionProgress.state
                // Example: a wired state turning wireless drops the old evidence, leaving
                // {SESSION, JOINED, FOUND_CAR}.
                val evidence = (if (state.wireless == wireless) state.evidence else emptySet()) +
                    ConnectionSteps.Ev.SESSION +
                    (if (wireless) setOf(ConnectionSteps.Ev.JOINED, ConnectionSteps.Ev.FOUND_CAR) else emptySet())
                val connected = ConnectionProgress.Phase.CONNECTED
                ConnectionProgress.set(
                    state.copy(
                        phase = connected,
                        wireless = wireless,
                        step = ConnectionSteps.of(wireless).size,
                        stuckTitle = null,
                        errorCode = null,
                        stuckDetail = null,
                        connectedAt = if (state.phase == connected) state.connectedAt else ConnectionProgress.clock(),
                        note = null,
                        evidence = evidence,
                        picture = null,
                    ),
                )
            }
            ConnectionLog.note(ConnectionLog.Layer.AIRPLAY, "session-active", "ok")
            // Arm the first-picture watch.
            activity.mainHandler.removeCallbacks(activity.firstFrameTick)
            val now = SystemClock.elapsedRealtime()
            activity.firstFrameWatch = FirstFrameWatch.State(
                activity.wirelessEnabled,
                FirstFrameWatch.SubStep.WAITING_DATA,
                now,
                now,
                now,
                0L,
                0L,
                false,
                !activity.inFront,
                0,
                0L,
                false,
                false,
                null,
                FirstFrameWatch.Action.NONE,
            )
            ConnectionProgress.picture(
                ConnectionProgress.Picture(activity.getString(R.string.pic_wait_data)),
            )
            ConnectionLog.note(
                ConnectionLog.Layer.VIDEO,
                "first-picture-watch",
                "armed inFront=${activity.inFront} surface=${activity.sink?.mainPicture?.hasSurface}",
            )
            activity.mainHandler.postDelayed(activity.firstFrameTick, 1000L)
            // A live session resets retry state and USB tracking, so a later drop is judged fresh;
            // an expectedAt of -1 closes any re-enumeration window.
            activity.reconnectAttempts = 0
            activity.wiredRetryStopped = false
            activity.lastWiredProblem = null
            activity.usbPresence.shortDrops.clear()
            activity.usbPresence.expectedAt = -1L
            activity.clearProblem()
            val executor = activity.airPlayCommandExecutor
            activity.activeAirPlaySession?.let { live ->
                val dark = activity.darkMode
                // The executor is checked because a shut-down ExecutorService rejects new tasks;
                // dark is read on this thread before the hand-off.
                if (!executor.isShutdown) executor.execute { live.useDarkAppearance(dark) }
            }
            activity.appendLog("AirPlay session active")
        }
            }
        }
    }
}
