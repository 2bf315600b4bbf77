/*
 * Saves a pick from a list: the callback gets an index, reads the item at that index and writes
 * the value to shared preferences under a key chosen by kind. Kind 4 and the appearance branch
 * also re-render the activity. Writes use apply, which updates memory at once and disk later.
 */
package com.evvelin.xcertplay

import android.content.Context
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay

/** Persist a choice picked from a list. */
internal class DiPlayListSelector(
    private val target: DiPlayActivity,
    private val items: List<*>,
    private val kind: Int
) : Function1<Any?, Unit> {
    /**
     * value must be an Int index inside items, and the item must fit its kind's cast; otherwise
     * this throws.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                target.getSharedPreferences("diplay_byd_outputs", Context.MODE_PRIVATE).edit()
                    .putInt("low_charge_percent", (items[value as Int] as Number).toInt())
                    .apply()
            }
            1 -> {
                val percent = (items[value as Int] as Number).toInt()
                // A percent not among scalePresets is dropped silently, and the stored scale stays
                // as it was.
                if (percent in CarPlayClusterDisplay.scalePresets) {
                    target.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                        .putInt("cluster_map_scale_percent", percent)
                        .apply()
                }
            }
            2 -> {
                target.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                    .putInt("cluster_marker_horizontal_step", (items[value as Int] as Number).toInt().coerceIn(CarPlayClusterDisplay.horizontalSteps))
                    .apply()
            }
            3 -> {
                target.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                    .putInt("cluster_marker_vertical_step", (items[value as Int] as Number).toInt().coerceIn(CarPlayClusterDisplay.verticalSteps))
                    .apply()
            }
            4 -> {
                val percent = (items[value as Int] as Number).toInt()
                if (percent in CarPlayClusterDisplay.scalePresets) {
                    target.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                        .putInt("cluster_map_scale_percent", percent)
                        .apply()
                }
                // Re-renders even when the preset check rejected the value.
                target.render()
            }
            else -> {
            target.getSharedPreferences("diplay", Context.MODE_PRIVATE).edit()
                .putString("appearance", (items[value as Int] as Appearance.Mode).key)
                .apply()
            target.render()
            }
        }
    }
}
