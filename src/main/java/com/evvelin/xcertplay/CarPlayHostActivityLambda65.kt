/*
 * Dismiss listener for the generic cluster presentation. When the activity still holds the
 * dismissed instance, it clears the generic-cluster fields, releases the cluster surface from the
 * media sink and logs the display id.
 */
package com.evvelin.xcertplay

import android.content.DialogInterface
import android.view.Surface

import com.evvelin.xcertplay.media.AndroidMediaSink

import kotlin.jvm.internal.Ref

class CarPlayHostActivityLambda65(
    @JvmField
    val activity: CarPlayHostActivity,
    @JvmField
    val ref: Ref.ObjectRef<*>,
    @JvmField
    val candidate: GenericClusterDisplay.Candidate
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // A dismissal of a superseded presentation fails this identity check and leaves the
        // current one's state alone.
        if (activity.genericCluster === ref.element) {
            activity.genericCluster = null
            activity.genericClusterSize = null
            var surface: Surface? = activity.clusterSurface
            if (surface != null) {
                val androidMediaSink: AndroidMediaSink? = activity.sink
                if (androidMediaSink != null) {
                    // The surface is released even if no sink exists. Without a sink, only the
                    // field is cleared.
                    androidMediaSink.clearSurface(111, surface)
                }
                surface = null
            }
            // At this point surface is always null, so the field ends up cleared whether or not a
            // surface was attached.
            activity.clusterSurface = surface
            val label = candidate.id
            activity.appendLog("Cluster map: generic presentation dismissed display=" + label)
        }
    }
}
