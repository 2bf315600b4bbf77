/*
 * Hides the host activity's hint view by setting it to GONE when the animation this listener is
 * attached to ends.
 */
package com.evvelin.xcertplay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class CarPlayHintHideListener(
    private val activity: CarPlayHostActivity,
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        activity.carPlayHintView?.visibility = View.GONE
    }
}
