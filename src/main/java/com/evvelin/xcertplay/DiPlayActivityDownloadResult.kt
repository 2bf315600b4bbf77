package com.evvelin.xcertplay

import android.app.AlertDialog
import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File

/**
 * Finishes an update download on the UI thread (DiPlayActivityDownloadTask posts it): closes the
 * progress dialog, then reports the failure or hands the file to verification. This is
 * DiPlayActivityResultPoster's id 0, which runs it too.
 */
class DiPlayActivityDownloadResult(
    private val activity: DiPlayActivity,
    private val dialog: AlertDialog,
    private val error: String?,
    private val available: UpdateChecker.Outcome.Available,
    private val file: File,
    private val view: TextView,
    private val flag: Boolean
) : Runnable {
    override fun run() {
        val activity = activity as DiPlayActivity
        val dialog = dialog as AlertDialog
        val available = available as UpdateChecker.Outcome.Available
        val file = file as File
        val view = view as TextView
        // A dismiss failure is ignored. The activity's reference is cleared only if it
        // still points at this dialog, so a newer one is kept.
        runCatching { dialog.dismiss() }
        if (activity.updateProgressDialog === dialog) activity.updateProgressDialog = null
        // Once the activity is going away, a good download is still handed on, while a
        // failed one is only deleted and no views are touched.
        if (activity.isFinishing || activity.isDestroyedCompat()) {
            if (error == null) activity.handUpdateOn(available, file) else runCatching {
                file.delete()
            }
            return
        }
        if (error != null) {
            runCatching { file.delete() }
            view.text = activity.getString(R.string.update_download_failed, error)
            return
        }
        view.text = activity.getString(R.string.update_verifying)
        // Verification runs on a daemon thread so the UI thread stays free and the thread
        // cannot keep the process alive.
        Thread(
            DiPlayActivityVerifyTask(
                activity,
                file,
                available,
                flag,
                view
            ), "update-verify"
        ).apply { isDaemon = true }.start()
    }
}
