/*
 * Two Wi-Fi Direct action callbacks. ResetWirelessGroupListener handles a group removal: on
 * success it starts polling group info with a four-second deadline, and on failure it closes the
 * channel and shows a message. CreateGroupListener settles one group-creation attempt under the
 * manager's state lock and wakes any thread waiting on that lock.
 */
package com.evvelin.xcertplay

import android.net.wifi.p2p.WifiP2pManager
import android.os.SystemClock
import com.carup.car.R
import com.evvelin.xcertplay.compat.closeCompat
import com.evvelin.xcertplay.network.P2pCreateRejected
import com.evvelin.xcertplay.network.WifiP2pGroupManager
import com.evvelin.xcertplay.network.StartAttempt
import com.evvelin.xcertplay.transport.IphoneUsbMatcher

class ResetWirelessGroupListener(
            private val manager: WifiP2pManager,
            private val channel: WifiP2pManager.Channel,
            private val activity: DiPlayActivity
        ) : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                // elapsedRealtime is monotonic, so wall-clock changes do not move the deadline;
                // for example, a call at 10,000 ms stops polling once 14,000 ms is reached.
                val deadline = SystemClock.elapsedRealtime() + 4_000L
                manager.requestGroupInfo(
                    channel,
                    ResetWirelessGroupInfoListener(deadline, channel, manager, activity)
                )
            }
            override fun onFailure(reason: Int) {
                channel.closeCompat()
                activity.toast(
                    activity.getString(R.string.could_not_reset_wi_fi_direct_close_the_other_projection_ap)
                )
            }
        }

        class CreateGroupListener(
            private val attempt: StartAttempt,
            private val manager: WifiP2pGroupManager,
            private val matcher: IphoneUsbMatcher
        ) : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                val channel = attempt.channel
                // True when the group was created but this attempt no longer owns it.
                val createWon = synchronized(manager.stateLock) {
                    // A true allowAnyAppleProduct means a callback has already settled this
                    // matcher; the return leaves onSuccess entirely and skips group removal.
                    if (matcher.allowAnyAppleProduct) {
                        return
                    }
                    matcher.allowAnyAppleProduct = true
                    attempt.createSucceeded = true
                    // Only the current, unstopped attempt whose request is still this matcher,
                    // with the manager open, may publish the group; notifyAll wakes threads
                    // waiting on stateLock.
                    if (manager.startAttempt === attempt && attempt.request === matcher && !attempt.stopped && !manager.closed) {
                        manager.created = true
                        manager.stateLock.notifyAll()
                        false
                    } else {
                        true
                    }
                }
                // Removal runs outside the lock and prefers the name seen on the created group
                // over the requested one.
                if (createWon && channel != null) {
                    manager.removeGroup(channel, false, manager.observedCreatedName ?: manager.requestedName)
                }
            }

            override fun onFailure(reason: Int) {
                synchronized(manager.stateLock) {
                    // Ignored when already settled or when the attempt has moved to another
                    // request, so a late failure cannot overwrite a newer result; the return also
                    // skips the diagnostic.
                    if (matcher.allowAnyAppleProduct || attempt.request !== matcher) return
                    matcher.allowAnyAppleProduct = true
                    matcher.allowedDevices = P2pCreateRejected(
                        reason,
                        "Wi-Fi P2P createGroup failed: ${manager.failureReason(reason)} (code=$reason)"
                    )
                    manager.stateLock.notifyAll()
                }
                manager.diagnostic("Wi-Fi P2P create rejected code=$reason reason=${manager.failureReason(reason)}")
            }
        }
