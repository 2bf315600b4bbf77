package com.evvelin.xcertplay

import android.util.Log
import android.widget.TextView
import com.evvelin.xcertplay.update.UpdateChecker
import com.evvelin.xcertplay.update.UpdateChecker.Outcome.Available
import com.evvelin.xcertplay.update.UpdateChecker.Outcome.Failed
import com.evvelin.xcertplay.update.UpdateChecker.Outcome.UpToDate
import com.evvelin.xcertplay.update.UpdateManifest
import com.evvelin.xcertplay.update.UpdateManifest.MalformedException
import java.io.IOException

/**
 * The "update-check" thread's body (DiPlayActivityLambda180 starts it): fetches and parses the
 * manifest and delivers the outcome on the UI thread. DiPlayActivityExternalSyntheticLambda239
 * (id 0) runs it too.
 */
class DiPlayActivityLambda239(
    private val arg0: String,
    private val arg1: Int,
    private val arg2: DiPlayActivity,
    private val arg3: TextView
) : Runnable {
    override fun run() {
        val baseUrl = arg0 as String
        val running = arg1
        val activity = arg2 as DiPlayActivity
        val view = arg3 as TextView

        fun check(): UpdateChecker.Outcome {
            // An invalid base URL fails at once, with no network request.
            if (!UpdateChecker.looksLikeBaseUrl(baseUrl)) return Failed("invalid URL")
            val manifestUrl = UpdateManifest.resolve(baseUrl, "manifest.json")
            val text = try {
                UpdateChecker.fetchText(manifestUrl)
            } catch (e: IOException) {
                Log.w("DiPlayUpdate", "manifest fetch failed: ${e.message}")
                return Failed("cannot reach server: ${e.message}")
            }
            val manifest = try {
                UpdateManifest.parse(text)
            } catch (e: MalformedException) {
                return Failed("bad manifest: ${e.message}")
            }
            // Only a strictly higher versionCode offers an update, so an equal one counts
            // as up to date. The APK path resolves against the same base URL as the
            // manifest.
            return if (manifest.versionCode > running) Available(manifest, UpdateManifest.resolve(baseUrl, manifest.apk))
            else UpToDate(manifest)
        }

        val latest = check()
        // The outcome is delivered on the UI thread because it updates the view.
        activity.runOnUiThread { deliverOutcome(activity, view, latest) }
    }
}
