/*
 * Dismiss listener for a cluster presentation that clears the activity's references only where
 * they still point at the dismissed object held in ref.
 */
package com.evvelin.xcertplay

import android.content.DialogInterface

import kotlin.jvm.internal.Ref

class CarPlayHostActivityLambda62(
    @JvmField
    val activity: CarPlayHostActivity,
    @JvmField
    val layerKey: Boolean,
    @JvmField
    val ref: Ref.ObjectRef<*>
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        val key: Boolean = layerKey
        val access = activity.clusterLayers
        // The identity comparison keeps a newer presentation, already stored under the same key or
        // in the same field, from being removed when an older one is dismissed.
        if (access[java.lang.Boolean.valueOf(key)] === ref.element) {
            access.remove(java.lang.Boolean.valueOf(layerKey))
        }
        if (activity.clusterPresentation === ref.element) {
            activity.clusterPresentation = null
        }
    }
}
