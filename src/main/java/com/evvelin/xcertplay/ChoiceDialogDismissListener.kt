/*
 * Dismiss listener whose action is chosen by classId. first and second carry the objects that each
 * case casts and uses, so the caller must pass the types that case expects.
 */
package com.evvelin.xcertplay

import android.content.DialogInterface
import com.evvelin.xcertplay.hud.BydClusterMapPause
import com.evvelin.xcertplay.hud.BydNavigationOutputs

class ChoiceDialogDismissListener(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(d: DialogInterface?) {
        when (classId) {
            0 -> {
                // The identity check leaves a newer dialog's reference in place when an older
                // dialog closes late.
                if (ChoiceDialog.shown === first) ChoiceDialog.shown = null; (second as () -> Unit)()
            }
            1 -> {
                (first as DialogInterface.OnDismissListener?)?.onDismiss(d)
                (second as CarPlayHostActivity?)
                    ?.apply {
                        holdingFrontForDialog = false; holdUntil = 0L
                    }
            }
            2 -> {
                val activity = first as CarPlayHostActivity
                // Only the presentation that is still current is cleared, so dismissing a replaced
                // one leaves the activity's newer presentation alone.
                if (activity.clusterPresentation === second as ClusterMapPresentation) {
                    activity.clusterPresentation = null; BydNavigationOutputs.useStandalone
                    BydClusterMapPause.tickerStarted
                    BydClusterMapPause.clusterMapShown = false
                }
            }
            else -> (first as android.os.Handler).removeCallbacks(second as Runnable)
        }
    }
}
