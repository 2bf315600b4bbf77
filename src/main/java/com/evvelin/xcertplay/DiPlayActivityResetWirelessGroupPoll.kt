/*
 * Runnable posted on the activity handler that requests group info again, passing a new listener
 * with the same deadline and channel.
 */
package com.evvelin.xcertplay

import android.net.wifi.p2p.WifiP2pManager

class ResetWirelessGroupPoll(private val deadline: Long, private val channel: WifiP2pManager.Channel, private val manager: WifiP2pManager, private val activity: DiPlayActivity): Runnable {
                override fun run() {
                    manager.requestGroupInfo(channel, ResetWirelessGroupInfoListener(deadline, channel, manager, activity))
                }
            }
