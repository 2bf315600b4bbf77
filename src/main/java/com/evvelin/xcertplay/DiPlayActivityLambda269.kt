package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.carup.car.R

/**
 * "Check and enable" in the cluster map setup dialog: checks that usage access has been granted
 * (the adb command the dialog shows). Granted: the cluster map is switched on, the dialog closes
 * and the cluster screen is applied. Not yet: [status] says so and the dialog stays open.
 */
internal class DiPlayActivityLambda269(
    private val dialog: AlertDialog,
    private val status: TextView,
    private val activity: DiPlayActivity,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (!DiLink51ClusterMonitor.hasAccess(activity)) {
            status.text = activity.getString(R.string.permission_not_enabled)
            return
        }
        status.text = activity.getString(R.string.permission_enabled_ready)
        activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
            .putBoolean("cluster_map_enabled", true).apply()
        dialog.dismiss()
        activity.applyAndReconnect("cluster map")
    }
}
