/*
 * Both branches answer requestGroupInfo callbacks and signal completion through a CountDownLatch,
 * so a blocked caller can wait with a timeout. The creation branch sets the manager's
 * observedCreatedName at most once, and only after the attempt reports a successful create.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/** Group-info listener with two uses, selected by [classId]:
 *  - creation wait: records the name of the group this manager created and hands the group to the waiter.
 *  - cleanup: removes the group only when it is ours, otherwise just releases the latch. */
internal class WifiP2pGroupInfoListener private constructor(
    private val classId: Int,
    private val f0: Any?,
    private val f1: WifiP2pGroupManager,
    private val f2: Any?,
    private val f3: CountDownLatch
) : WifiP2pManager.GroupInfoListener {

    /** Creation-wait listener. */
    constructor(
        attempt: StartAttempt,
        manager: WifiP2pGroupManager,
        reference: AtomicReference<Any?>,
        latch: CountDownLatch
    ) : this(classId = 0, f0 = attempt, f1 = manager, f2 = reference, f3 = latch)

    /** Cleanup listener. */
    constructor(
        latch: CountDownLatch,
        requestedName: String?,
        manager: WifiP2pGroupManager,
        channel: WifiP2pManager.Channel
    ) : this(classId = 1, f0 = requestedName, f1 = manager, f2 = channel, f3 = latch)

    override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
        when (classId) {
            0 -> {
                val attempt = f0 as StartAttempt
                val manager = f1
                val reference = f2 as AtomicReference<Any?>
                val latch = f3
                // A name that is already set is never replaced here. Example: with requestedName
                // null, an owned group named X sets it to X. With requestedName Y and group X, it
                // stays null.
                if (attempt.createSucceeded && manager.observedCreatedName == null) {
                    val ours = group != null && group.isGroupOwner &&
                        (manager.requestedName == null || group.networkName == manager.requestedName)
                    if (ours) {
                        manager.observedCreatedName = requireNotNull(group).networkName
                    }
                }
                // The group is stored even when it is null or not ours, so the waiter always gets
                // what the system reported before the latch opens.
                reference.set(group)
                latch.countDown()
            }

            else -> {
                val latch = f3
                val requestedName = f0 as String?
                val manager = f1
                val channel = f2 as WifiP2pManager.Channel
                when {
                    // With no group there is nothing to remove, so the waiter is released at once.
                    group == null -> latch.countDown()
                    // Removes only a group this device owns whose name exactly matches a non-blank
                    // requested name. The latch then goes to the removeGroup listener instead of
                    // being counted down here.
                    group.isGroupOwner && requestedName != null &&
                        !requestedName.isBlank() && group.networkName == requestedName -> {
                        manager.p2pManager.removeGroup(channel, P2pLegacyChannelAwaitListener(latch, manager))
                    }
                    else -> {
                        // Any other group is left in place, including an owned group with a
                        // different name or any group when no name was requested.
                        manager.diagnostic("Wi-Fi P2P cleanup skipped=another_app_owns_group")
                        latch.countDown()
                    }
                }
            }
        }
    }
}
