/*
 * Polls Wi-Fi Direct group info after a group removal. A null group means the old group is gone,
 * so the channel is closed and the activity reconnects. Once the deadline has passed, it closes
 * the channel and shows a busy message. Otherwise it posts ResetWirelessGroupPoll 200 ms later,
 * which asks again with a fresh listener carrying the same deadline.
 */
package com.evvelin.xcertplay

import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pManager
import android.os.SystemClock
import com.carup.car.R
import com.evvelin.xcertplay.compat.closeCompat
import com.evvelin.xcertplay.compat.isDestroyedCompat

/** Wait until the runtime reports that the old group is gone, then reconnect; give up at the deadline. */
            class ResetWirelessGroupInfoListener(private val deadline: Long, private val channel: WifiP2pManager.Channel, private val manager: WifiP2pManager, private val activity: DiPlayActivity) : WifiP2pManager.GroupInfoListener {

                override fun onGroupInfoAvailable(group: WifiP2pGroup?) {
                    if (group == null) {
                        channel.closeCompat()
                        // Skipped when the activity is finishing or destroyed, so no connection
                        // starts on a torn-down screen.
                        if (!activity.isFinishing && !activity.isDestroyedCompat()) activity.connect(true, false)
                        return
                    }
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        channel.closeCompat()
                        activity.toast(activity.getString(R.string.wi_fi_direct_is_still_busy_close_the_other_projection_app))
                        return
                    }
                    activity.handler.postDelayed(ResetWirelessGroupPoll(deadline, channel, manager, activity), 200L)
                }
            }
