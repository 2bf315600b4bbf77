package com.evvelin.xcertplay

import android.widget.ProgressBar
import android.widget.TextView
import com.evvelin.xcertplay.compat.isDestroyedCompat

/**
 * The download's progress, posted to the UI thread by DiPlayActivityDownloadTask (the id is 2,
 * as in DiPlayActivityExternalSyntheticLambda239, which runs it too).
 */
class DiPlayActivityProgressPost(
    private val arg2: DiPlayActivity,
    private val arg0: ProgressBar,
    private val arg1: Int,
    private val arg3: TextView,
    @Suppress("unused") private val classId: Int
) : Runnable {
    override fun run() {
        val activity = arg2 as DiPlayActivity
        val bar = arg0 as ProgressBar
        val value = arg1
        val view = arg3 as TextView
        // Progress posted after the activity is finishing or destroyed is dropped.
        if (!activity.isFinishing && !activity.isDestroyedCompat()) {
            bar.progress = value
            // The value is in tenths of a percent, and integer division truncates, so 537
            // shows as 53%.
            view.text = "${value / 10}%"
        }
    }
}
