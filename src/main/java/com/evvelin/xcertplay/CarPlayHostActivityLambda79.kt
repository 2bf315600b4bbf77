/*
 * Runs on the UI thread to deliver a new cluster surface, but only if the presentation captured in
 * ref is still current. Selector 0 checks clusterPresentation, and any other value checks
 * genericCluster.
 */
package com.evvelin.xcertplay

import android.view.Surface

import kotlin.jvm.internal.Ref

class CarPlayHostActivityLambda79(
    @JvmField
    val activity: CarPlayHostActivity,
    @JvmField
    val ref: Ref.ObjectRef<*>,
    @JvmField
    val surface: Surface,
    private val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            // If that presentation was replaced or dismissed before this ran, the identity check
            // fails and the surface is ignored.
            0 -> if (activity.clusterPresentation === ref.element) {
                activity.onClusterSurface(surface)
            }
            else -> if (activity.genericCluster === ref.element) {
                activity.onClusterSurface(surface)
            }
        }
    }
}
