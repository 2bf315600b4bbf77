/*
 * Hands asynchronous connection info, possibly null, to a blocked caller by storing it before
 * releasing the latch, so the waiter reads it afterwards.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class WifiP2pConnectionInfoCallback(
    private val reference: AtomicReference<Any?>,
    private val latch: CountDownLatch
) : WifiP2pManager.ConnectionInfoListener {

    override fun onConnectionInfoAvailable(info: WifiP2pInfo?) {
        reference.set(info)
        latch.countDown()
    }
}
