package com.evvelin.xcertplay

import android.widget.LinearLayout

/** Builds a settings section's rows into a column; kind 8 is display & performance. */
class DiPlayActivityLambda58(private val activity: DiPlayActivity, private val kind: Int) : (LinearLayout) -> Unit {
    override fun invoke(col: LinearLayout) {
        when (kind) {
            8 -> activity.displayRows(col)
            else -> activity.connectionRows(col)
        }
    }
}
