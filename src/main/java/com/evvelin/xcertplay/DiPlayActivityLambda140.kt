/*
 * Wi-Fi Direct group-info callback whose behaviour depends on which constructor built it. Variant
 * 0 resets the activity's wireless link: with no current group it closes the channel and
 * reconnects, and otherwise it removes the group and leaves the next step to
 * ResetWirelessGroupListener. Variant 1 reports how many clients are attached to a group this
 * device owns, storing the count in an AtomicReference for a thread waiting on the latch.
 */
package com.evvelin.xcertplay

import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.WifiP2pGroup
import com.evvelin.xcertplay.compat.closeCompat
import com.evvelin.xcertplay.network.WifiP2pGroupManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class DiPlayActivityLambda140 : WifiP2pManager.GroupInfoListener {
    private val variant: Int
    private val first: Any
    private val second: Any
    private val third: Any

    constructor(channel: WifiP2pManager.Channel, manager: WifiP2pManager, activity: DiPlayActivity) { variant = 0; first = channel; second = activity; third = manager }
    constructor(manager: WifiP2pGroupManager, ownConnected: AtomicReference<Any?>, done: CountDownLatch) { variant = 1; first = manager; second = ownConnected; third = done }

    override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
        when (variant) {
            0 -> {
                val channel = first as WifiP2pManager.Channel
                val activity = second as DiPlayActivity
                val manager = third as WifiP2pManager
                if (group == null) {
                    channel.closeCompat()
                    activity.connect(true, false)
                } else {
                    manager.removeGroup(channel, ResetWirelessGroupListener(manager, channel, activity))
                }
            }
            else -> {
                val manager = first as WifiP2pGroupManager
                val ownConnected = second as AtomicReference<Any?>
                val done = third as CountDownLatch
                // Only an owned group is counted, and when a created name was observed its name
                // must match; otherwise the reference keeps whatever it held before.
                if (
                    group != null &&
                    group.isGroupOwner &&
                    (manager.observedCreatedName == null || group.networkName == manager.observedCreatedName)
                ) {
                    ownConnected.set(group.clientList?.size ?: 0)
                }
                // The latch is counted down on every path, so the waiting thread is released even
                // when no count was stored.
                done.countDown()
            }
        }
    }
}
