/*
 * Runs on the handler to set or clear the link-stalled mark. A task from an older restart
 * generation does nothing, and a stall is shown only while its session is still the active one.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.AirPlaySession

class PeerStallTask(
    private val generation: Int,
    private val activity: CarPlayHostActivity,
    private val stalled: Boolean,
    private val session: AirPlaySession,
) : Runnable {

    override fun run() { if (generation != activity.restartGeneration) return
        if (!stalled || activity.activeAirPlaySession == session) {
            activity.showLinkStalled(stalled)
            activity.appendLog(if (stalled) "iPhone silent: picture marked as stopped" else "iPhone answering again")
        }
    }
}
