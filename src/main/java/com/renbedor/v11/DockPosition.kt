/*
 * Stores the user's CarPlay dock edge in shared preferences and copies it into a display
 * description map. addSetting adds a settings row that shows the current choice, and tapping the
 * row opens a three-option dialog through showChoices. Saving a different value persists it,
 * re-renders the activity and offers a reconnect keyed by the preference key. applyToMainDisplay
 * reads the same preference later and writes it to the first view area, unless the choice is
 * automatic.
 */
package com.renbedor.v11

import android.content.Context
import android.content.SharedPreferences
import android.widget.LinearLayout
import com.carup.car.R
import com.evvelin.xcertplay.ChoiceDialog
import com.evvelin.xcertplay.ChoiceOption
import com.evvelin.xcertplay.DiPlayActivity

/** CarPlay dock edge applied to the main display's first view area (`viewAreas[0]`). */
object DockPosition {
    private const val PREFERENCES = "xcertplay_airplay"
    private const val KEY = "carplay_dock_position"
    private const val EDGE = "viewAreaStatusBarEdge"
    private const val AUTOMATIC = 0
    private const val BOTTOM = 1
    private const val DRIVER_SIDE = 2

    private val AUTOMATIC_LABEL = R.string.appearance_auto
    private val SAVE_LABEL = R.string.save
    private val CANCEL_LABEL = R.string.cancel

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Normalizes the stored value. A missing key, or any value other than 1 or 2 such as 5, reads
     * as automatic, so callers only ever see the three constants.
     */
    private fun load(context: Context): Int {
        val stored = preferences(context).getInt(KEY, AUTOMATIC)
        return if (stored == BOTTOM || stored == DRIVER_SIDE) stored else AUTOMATIC
    }

    @JvmStatic
    fun addSetting(activity: DiPlayActivity, rows: LinearLayout) {
        // Only Chinese gets translated labels and everything else falls back to English, while the
        // automatic label always comes from resources.
        val chinese = "zh".equals(activity.getResources().getConfiguration().locale.getLanguage())
        val label = if (chinese) "CarPlay 程序栏位置" else "CarPlay dock position"
        val automatic = activity.getString(AUTOMATIC_LABEL)
        val driverSide = if (chinese) "驾驶员一侧" else "Driver's side"
        val bottom = if (chinese) "底部" else "Bottom"
        // The row shows the value saved at build time, and the tap handler reloads it in
        // showChoices.
        val value = load(activity)
        activity.valueRow(
            rows,
            label,
            when (value) {
                DRIVER_SIDE -> driverSide
                BOTTOM -> bottom
                else -> automatic
            },
        ) { showChoices(activity, label, automatic, driverSide, bottom) }
    }

    private fun showChoices(
        activity: DiPlayActivity,
        label: String,
        automatic: String,
        driverSide: String,
        bottom: String,
    ) {
        // Because load never returns anything outside values, indexOf always finds a match. Bottom
        // (1) preselects index 2 and driver side (2) preselects index 1.
        val existing = load(activity)
        val options = listOf(
            ChoiceOption(automatic, "", true),
            ChoiceOption(driverSide, "", true),
            ChoiceOption(bottom, "", true),
        )
        // Dialog order differs from the stored values.
        val values = listOf(AUTOMATIC, DRIVER_SIDE, BOTTOM)
        ChoiceDialog.show(
            activity,
            label,
            options,
            values.indexOf(existing),
            activity.getString(SAVE_LABEL),
            activity.getString(CANCEL_LABEL),
        ) { index ->
            val value = values[index]
            // Picking the value already stored writes nothing and skips the re-render and
            // reconnect prompt.
            if (value != existing) {
                preferences(activity).edit().putInt(KEY, value).apply()
                activity.render()
                activity.offerReconnect(KEY)
            }
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun applyToMainDisplay(context: Context, display: MutableMap<String, Any>) {
        val requested = load(context)
        // Automatic leaves the map untouched, so the display keeps whatever edge it already
        // carries.
        if (requested == AUTOMATIC) return
        // Requires "viewAreas" to hold a non-empty list of mutable maps, otherwise the cast or the
        // index 0 access throws.
        val areas = display["viewAreas"] as List<MutableMap<String, Any>>
        areas[0][EDGE] = requested
    }
}
