/*
 * Stores the reported P2P state integer in the shared reference, then releases the latch so the
 * blocked caller can read it.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

internal class WifiP2pStateCallback(
    private val reference: AtomicReference<Any?>,
    private val latch: CountDownLatch
) : WifiP2pManager.P2pStateListener {

    override fun onP2pStateAvailable(i: Int) {
        reference.set(i)
        latch.countDown()
    }
}
