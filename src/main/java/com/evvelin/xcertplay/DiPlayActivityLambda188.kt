/*
 * Receives a success flag and an optional message, possibly off the UI thread, and posts them with
 * the update, file and text view to DiPlayUpdateRunnable on the UI thread.
 */
package com.evvelin.xcertplay

import android.widget.TextView
import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File

internal class DiPlayActivityLambda188(private val it: TextView, private val activity: DiPlayActivity, private val available: UpdateChecker.Outcome.Available, private val file: File) : Function2<Boolean, String?, Unit> {
    override fun invoke(succeeded: Boolean, message: String?) {
        activity.runOnUiThread(DiPlayUpdateRunnable(activity, succeeded, it, message, file, available))
    }
}
