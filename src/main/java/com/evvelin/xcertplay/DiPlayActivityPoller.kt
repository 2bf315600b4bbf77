package com.evvelin.xcertplay

import android.bluetooth.BluetoothAdapter
import android.os.SystemClock

import com.evvelin.xcertplay.compat.isDestroyedCompat

// Waits for the Bluetooth adapter to come on, checking every 500 ms and giving up after 10 s.
class DiPlayActivityPoller(private val activity: DiPlayActivity, private val adapter: BluetoothAdapter, private val onReady: () -> Unit, private val startMs: Long, private val onTimeout: () -> Unit) : Runnable {
    override fun run() {
        // Stops polling once the activity is going away, so no callback reaches it.
        if (activity.isFinishing || activity.isDestroyedCompat()) return
        when {
            adapter.isEnabled -> onReady()
            // startMs is carried into each repost, so the 10 s is measured from the first check.
            SystemClock.uptimeMillis() - startMs > 10_000L -> onTimeout()
            else -> activity.handler.postDelayed(DiPlayActivityPoller(activity, adapter, onReady, startMs, onTimeout), 500L)
        }
    }
}
