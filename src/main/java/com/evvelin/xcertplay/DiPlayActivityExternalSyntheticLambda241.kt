/*
 * Applies an ADB access check result to a status TextView on the UI thread and, when asked,
 * forwards the car battery reading. It gives up if the view is no longer the activity's status
 * view, a different check generation is current, or the activity is finishing or destroyed. Text
 * and color follow the status state. READY adds dashboard mode and battery lines, and a null
 * status reads as a failed check.
 */
package com.evvelin.xcertplay

import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.hud.BydAdbAccess
import com.evvelin.xcertplay.hud.BydClusterNaviMode
import com.evvelin.xcertplay.hud.BydOutputSettings
import kotlin.math.roundToInt

@Suppress("FunctionName")
class DiPlayActivityExternalSyntheticLambda241(
    val activity: DiPlayActivity,
    val view:     TextView,
    val generation: Int,
    val status: BydAdbAccess.Status?,
    val applyBattery: Boolean,
) : Runnable {
    override fun run() {
        // Drops stale results: a check whose generation no longer matches adbCheckGeneration, or
        // whose view was replaced, must not overwrite the current display.
        if (
            activity.adbStatus !== view ||
            generation != activity.adbCheckGeneration ||
            activity.isFinishing ||
            activity.isDestroyedCompat()
        ) return
        // Only READY gets the muted color. Every other state, including a null status, uses the
        // warning color.
        view.setTextColor(
            if (status?.state == BydAdbAccess.State.READY) Glass.current.muted
            else Glass.current.warning,
        )
        view.text =
            when (status?.state) {
                BydAdbAccess.State.OFF -> activity.getString(R.string.adb_off)
                BydAdbAccess.State.PAIRING_ONLY -> activity.getString(R.string.adb_pairing_only)
                BydAdbAccess.State.UNAUTHORIZED -> activity.getString(R.string.adb_not_approved)
                BydAdbAccess.State.READY -> buildString {
                    append(activity.getString(R.string.adb_access_ready))
                    // The !! holds because this branch is reached only when status?.state is
                    // READY, so status is non-null.
                    val mode = status!!.dashboardMode
                    val battery = status.batteryPercent
                    // Without a dashboard mode, the whole mode sentence is left out.
                    if (mode != null) {
                        append(' ')
                        val modeName = activity.getString(
                            when (mode) {
                                BydClusterNaviMode.OFF -> R.string.navi_mode_off
                                BydClusterNaviMode.TURN_ON_BY_NAVI -> R.string.navi_mode_turn_on_by_navi
                                BydClusterNaviMode.SMALL -> R.string.navi_mode_small
                                BydClusterNaviMode.FULL -> R.string.navi_mode_full
                            },
                        )
                        append(
                            activity.getString(
                                if (status.dashboardShowsMap)
                                    R.string.adb_dashboard_sends_map
                                else
                                    R.string.adb_dashboard_does_not_send_map,
                                modeName,
                            ),
                        )
                    }
                    // A reading is rounded to a whole percent, with range defaulting to 0, so 67.5
                    // becomes 68. With no reading, the unreadable line appears only when
                    // forwarding to the iPhone is on.
                    val batteryLine = battery?.let {
                        activity.getString(
                            R.string.adb_battery_reading,
                            it.toDouble().roundToInt(),
                            status.rangeKm ?: 0,
                        )
                    } ?: if (BydOutputSettings.batteryToIphone(activity)) {
                        activity.getString(R.string.adb_battery_unreadable)
                    } else null
                    // Null entries are dropped, so the reconnect hint appears only when forwarding
                    // is on and a reading exists. Each kept line is preceded by a space.
                    arrayOf(
                        batteryLine,
                        if (BydOutputSettings.batteryToIphone(activity) && battery != null)
                            activity.getString(R.string.adb_battery_reconnect) else null,
                    ).filterNotNull().forEach { line ->
                        append(' ')
                        append(line)
                    }
                }
                null -> activity.getString(R.string.adb_check_failed)
            }
        // Forward the car battery once ADB is ready, but only for checks that asked for it.
        if (applyBattery &&
            BydOutputSettings.batteryToIphone(activity) &&
            status?.state == BydAdbAccess.State.READY &&
            status?.batteryPercent != null
        ) activity.applyAndReconnect("car battery for the iPhone")
    }
}
