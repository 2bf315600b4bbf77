/*
 * Checks an attempt before start. It confirms the attempt is active, pauses 500 ms, confirms again
 * and validates prerequisites. It throws P2pResetRequiredException if a group already exists.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager
import java.util.concurrent.TimeUnit

internal class WifiP2pStartCheck(
    private val manager: WifiP2pGroupManager,
    private val attempt: StartAttempt,
    private val strict: Boolean,
    private val channel: WifiP2pManager.Channel
) : () -> Unit {

    override fun invoke() {
        manager.ensureStartActive(attempt)
        synchronized(manager.stateLock) {
            manager.waitNanos(TimeUnit.MILLISECONDS.toNanos(500))
        }
        // Checked again because the attempt may have been stopped or replaced during the pause.
        manager.ensureStartActive(attempt)
        manager.checkPrerequisites(manager.readStation(), strict)
        if (manager.requestGroupInfo(attempt, channel, WifiP2pGroupManager.REQUEST_POLL_NANOS, requireGroup = true) != null) {
            throw P2pResetRequiredException()
        }
    }
}
