/*
 * Runs one of two jobs chosen by classId. With 0 it stores the requested night mode on an
 * AirPlaySession and logs whether the event channel took it. With any other value it reads the
 * confirmed VPN consent grant off the main thread, then posts that grant with the enabled flag
 * back through the activity's main handler.
 */
package com.evvelin.xcertplay

import android.util.Log
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.network.VpnConsentGrant

class CarPlayHostActivityLambda34(private val target: Any, private val enabled: Boolean, private val classId: Int) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                val session = target as AirPlaySession
                try {
                    var eventChannelReady = false
                    // Storing the pending mode and trying to send it happen under the same lock,
                    // so no other holder of eventWriteLock runs between the two steps.
                    val label = synchronized(session.eventWriteLock) {
                        session.pendingNightMode = enabled
                        eventChannelReady = session.sendPendingNightModeLocked()
                        if (enabled) "dark" else "light"
                    }
                    Log.i("xcertplay-usb", "AirPlay dark mode=$label eventChannelReady=$eventChannelReady")
                } catch (t: Throwable) {
                    Log.w("xcertplay-usb", "Could not send AirPlay dark mode update", t)
                }
            }

            else -> {
                val activity = target as CarPlayHostActivity
                val grant = runCatching {
                    VpnConsentGrant.grantConfirmed(activity.applicationContext)
                }.getOrElse {
                    // A failed lookup becomes a "none" grant carrying the exception's class name
                    // and message, so the posted step still runs.
                    VpnConsentGrant.Grant("none", "${it.javaClass.simpleName}: ${it.message}")
                }
                activity.mainHandler.post(CarPlayHostActivityRunnable(activity, enabled, grant))
            }
        }
    }
}
