/*
 * Turns a Wi-Fi P2P channel disconnect into an IOException on the start attempt, then wakes
 * threads waiting on the manager's state lock.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager
import java.io.IOException

internal class WifiP2pChannelListener(
    private val manager: WifiP2pGroupManager,
    private val attempt: StartAttempt
) : WifiP2pManager.ChannelListener {
    override fun onChannelDisconnected() {
        val failure = IOException("Wi-Fi P2P channel disconnected")
        synchronized(manager.stateLock) {
            // Stale, stopped or closed attempts are ignored, and only the first failure is kept.
            if (manager.startAttempt !== attempt || attempt.stopped || manager.closed) return
            if (attempt.failure == null) attempt.failure = failure
            manager.stateLock.notifyAll()
        }
    }
}
