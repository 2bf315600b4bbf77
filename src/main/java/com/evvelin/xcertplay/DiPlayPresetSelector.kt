/*
 * Saves an enum pick: the callback gets an index, takes that entry from options, casts it to the
 * type its kind expects and writes its name to shared preferences. The last kind writes a width in
 * millimetres instead. Theme and contrast changes call reconnectForClusterMap, and cluster content
 * changes re-render.
 */
package com.evvelin.xcertplay

import android.content.Context
import com.evvelin.xcertplay.airplay.CarPlayClusterDisplay
import com.evvelin.xcertplay.airplay.CarPlaySize
import com.evvelin.xcertplay.transport.EvChargingConnectors
import kotlin.enums.EnumEntries

/** Persist an enum choice picked from a list. */
internal class DiPlayPresetSelector(
    private val target: DiPlayActivity,
    private val options: EnumEntries<*>,
    private val kind: Int
) : Function1<Any?, Unit> {
    /**
     * options must hold entries of the type the kind casts to; a mismatched list throws
     * ClassCastException at the cast.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
            target.getSharedPreferences("diplay_byd_outputs", Context.MODE_PRIVATE).edit()
                .putString("charging_connectors", (options[value as Int] as EvChargingConnectors).name)
                .apply()
            }
            1 -> {
            target.getSharedPreferences("diplay_cluster_layout", Context.MODE_PRIVATE).edit()
                .putString("theme", (options[value as Int] as DiLink51ClusterLayout.Theme).name)
                .apply()
            target.reconnectForClusterMap()
            }
            2 -> {
            target.getSharedPreferences("diplay_cluster_layout", Context.MODE_PRIVATE).edit()
                .putString("contrast", (options[value as Int] as DiLink51ClusterLayout.Contrast).name)
                .apply()
            target.reconnectForClusterMap()
            }
            3 -> {
            target.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                .putString("cluster_content", (options[value as Int] as CarPlayClusterDisplay.Content).name)
                .apply()
            target.render()
            }
            4 -> {
            target.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                .putString("cluster_content", (options[value as Int] as CarPlayClusterDisplay.Content).name)
                .apply()
            target.render()
            }
            else -> {
            // Clamps to 100..400, then snaps to the nearest multiple of 50, with halves rounding
            // up. For example, 160 gives (85/50)*50+100 = 150, 175 gives 200, and 400 stays 400.
            val width = (options[value as Int] as CarPlaySize).widthMillimeters.coerceIn(100, 400)
                .let { value -> ((value - 75) / 50 * 50) + 100 }
            target.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE).edit()
                .putInt("display_width_physical_mm", width)
                .apply()
            }
        }
    }
}
