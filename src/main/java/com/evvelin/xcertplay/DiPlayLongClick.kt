/*
 * Long-press listener that opens the language picker. Kind 0 casts the activity to DiPlayActivity,
 * other kinds cast it to HeadUnitCheckActivity, and both consume the event.
 */
package com.evvelin.xcertplay

import android.app.Activity
import android.view.View

/** Long press opens the language picker. */
internal class DiPlayLongClick(
    private val target: Activity,
    private val kind: Int
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        when (kind) {
            0 -> { AppLocale.showPicker(target as DiPlayActivity); return true }
            else -> { AppLocale.showPicker(target as HeadUnitCheckActivity); return true }
        }
    }
}
