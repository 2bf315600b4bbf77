/*
 * Hides the system bars again, after a 2000 ms wait, whenever they reappear while the activity's
 * settings say they should be hidden.
 */
package com.evvelin.xcertplay

import android.util.Log
import android.view.View
import com.evvelin.xcertplay.compat.RealApi

class CarPlayHostActivitySystemUiListener(private val activity: CarPlayHostActivity) :
    View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        val sdkInt = RealApi.SDK_INT
        val hideTopBar = activity.hideTopBar
        val systemUiReapply = activity.systemUiReapply
        val mainHandler = activity.mainHandler
        // The status-bar check applies only on SDK 16 and later, where SYSTEM_UI_FLAG_FULLSCREEN
        // exists.
        if ((activity.hideBottomBar && (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) ||
            (hideTopBar && sdkInt >= 16 && (visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
        ) {
            Log.i(
                "xcertplay-usb",
                "system bars came back (sysUi=0x${Integer.toHexString(visibility)}); hiding again in 2000 ms"
            )
            // Removing the pending reapply first means that repeated changes leave only one, which
            // runs 2000 ms after the latest change.
            mainHandler.removeCallbacks(systemUiReapply)
            mainHandler.postDelayed(systemUiReapply, 2000L)
        }
    }
}
