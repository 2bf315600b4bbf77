/*
 * Function object that binds an attempt's timeout, force flag, hotspot words, configuration
 * record, channel and poll interval so that a later P2pCreationRequest is passed with all of them
 * to handleCreationRequest.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager
import com.evvelin.xcertplay.HotspotDetailsShown

internal class WifiP2pCreationCallback(
    private val manager: WifiP2pGroupManager,
    private val attempt: StartAttempt,
    private val timeoutNanos: Long,
    private val force: Boolean,
    private val words: HotspotDetailsShown.Words,
    private val record: P2pConfigurationMemory.Record,
    private val channel: WifiP2pManager.Channel,
    private val pollNanos: Long
) : (P2pCreationRequest) -> Unit {

    override fun invoke(request: P2pCreationRequest) {
        val l = pollNanos
        handleCreationRequest(manager, attempt, timeoutNanos, force, words, record, channel, l, request)
    }
}
