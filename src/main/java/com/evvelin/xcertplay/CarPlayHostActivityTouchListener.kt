/*
 * Sends every touch on its view to CarPlayHostActivity.handleTouch and always reports the event as
 * consumed.
 */
package com.evvelin.xcertplay

import android.view.MotionEvent
import android.view.View

class CarPlayHostActivityTouchListener(private val activity: CarPlayHostActivity) : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        CarPlayHostActivity.handleTouch(activity, view, motionEvent)
        return true
    }
}
