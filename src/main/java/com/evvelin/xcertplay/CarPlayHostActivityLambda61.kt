/*
 * Takes a cluster surface callback and, for a non-null surface, posts a
 * CarPlayHostActivityLambda79 to the UI thread with the same ref and selector.
 */
package com.evvelin.xcertplay

import android.view.Surface

import kotlin.jvm.internal.Ref

class CarPlayHostActivityLambda61(
    @JvmField
    val activity: CarPlayHostActivity,
    @JvmField
    val ref: Ref.ObjectRef<*>,
    private val classId: Int
) : (Surface?) -> Unit {
    override fun invoke(surface: Surface?) {
        // A gone surface (null) is cleared by the presentation's dismiss listener.
        if (surface == null) return
        // The selector is passed through unchanged: 0 makes the posted runnable check
        // clusterPresentation, and any other value checks genericCluster.
        when (classId) {
            0 -> activity.runOnUiThread(CarPlayHostActivityLambda79(activity, ref, surface, 0))
            else -> activity.runOnUiThread(CarPlayHostActivityLambda79(activity, ref, surface, 1))
        }
    }
}
