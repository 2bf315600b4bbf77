/*
 * Mutable state for one Wi-Fi P2P start attempt; callbacks compare it by identity against the
 * manager's current attempt to ignore stale events.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager
import android.os.HandlerThread
import com.evvelin.xcertplay.transport.IphoneUsbMatcher
import java.io.IOException

class StartAttempt {
    var createSucceeded = false
    var stopped = false
    var failure: IOException? = null
    var request: IphoneUsbMatcher? = null
    var thread: HandlerThread? = null
    var channel: WifiP2pManager.Channel? = null
}
