/*
 * Runs the ADB access check off the UI thread and passes its status, or null if the check threw,
 * to a UI-thread runnable that updates the status view and may forward the battery.
 */
package com.evvelin.xcertplay

import android.widget.TextView
import com.evvelin.xcertplay.hud.BydParcel

@Suppress("FunctionName")
class DiPlayActivityExternalSyntheticLambda234(
    val activity: DiPlayActivity,
    val force:    Boolean,
    val view:     TextView,
    val generation: Int,
    val applyBattery: Boolean,
) : Runnable {
    override fun run() {
        // runCatching turns any exception from the check into a null status, which the UI step
        // shows as a failed check.
        val status = runCatching {
            BydParcel.check(activity.applicationContext, force)
        }.getOrNull()
        activity.runOnUiThread(
            DiPlayActivityExternalSyntheticLambda241(activity, view, generation, status, applyBattery),
        )
    }
}
