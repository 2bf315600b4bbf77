/*
 * Verifies a downloaded APK against its update manifest on the calling thread, then hands the
 * verification result to DiPlayUpdateRunnable on the UI thread.
 */
package com.evvelin.xcertplay

import android.widget.TextView

import com.evvelin.xcertplay.update.ApkInstaller
import com.evvelin.xcertplay.update.UpdateChecker

import java.io.File

class DiPlayActivityVerifyTask(
    private val activity: DiPlayActivity,
    private val file: File,
    private val available: UpdateChecker.Outcome.Available,
    private val flag: Boolean,
    private val view: TextView
) : Runnable {

    override fun run() {
        // The check uses the manifest of the same update that produced the file, with the activity
        // as context.
        val verification = ApkInstaller.verify(context = activity, apk = file, manifest = available.manifest)
        activity.runOnUiThread(
            DiPlayUpdateRunnable(
                activity,
                available,
                file,
                verification,
                flag,
                view
            )
        )
    }
}
