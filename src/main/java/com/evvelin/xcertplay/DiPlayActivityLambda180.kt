/*
 * Update-section action with two variants. Variant 0 starts an update check on a daemon background
 * thread once a plausible base URL is saved, and otherwise asks for the URL first. Variant 1
 * installs a kept downloaded update. If the installer cannot be started yet, it marks the update
 * as waiting for the unknown-sources permission and asks for that permission.
 */
package com.evvelin.xcertplay

import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.update.UpdateChecker

internal class DiPlayActivityLambda180(private val activity: DiPlayActivity, private val it: TextView, private val variant: Int) : Function0<Unit> {
    override fun invoke() {
        when (variant) {
            0 -> {
                val baseUrl = activity.getSharedPreferences("xcertplay_airplay", 0).getString("update_base_url", null) ?: ""
                if (!UpdateChecker.looksLikeBaseUrl(baseUrl)) {
                    it.text = activity.getString(R.string.update_set_url_first)
                    activity.editUpdateSourceUrl()
                } else {
                    it.text = activity.getString(R.string.update_checking)
                    val installedCode = activity.installedVersionCode()
                    val checker = Thread(DiPlayActivityLambda239(baseUrl, installedCode, activity, it), "update-check")
                    checker.isDaemon = true
                    checker.start()
                }
            }
            else -> {
                val kept = DiPlayActivity.keptUpdate?.takeIf { update -> update.apk.isFile }
                if (kept != null) {
                    val sdkInt = RealApi.SDK_INT
                    val unknownSources = activity.unknownSourcesSetting()
                    // On API 26 and above installation goes ahead directly; below that the
                    // unknown-sources setting must be nonzero, so SDK 24 with setting 0 goes to
                    // the permission prompt.
                    val canStartInstaller = (sdkInt >= 26) || (unknownSources != 0)
                    if (canStartInstaller) {
                        kept.waitingForUnknownSources = false
                        DiPlayActivity.verifyAndInstall(it, activity, kept.available, kept.apk)
                    } else {
                        kept.waitingForUnknownSources = true
                        activity.showKeptUpdate()
                        activity.askForUnknownSources()
                    }
                } else {
                    // A kept update whose APK file no longer exists is cleared so the UI stops
                    // offering it.
                    DiPlayActivity.keptUpdate = null
                    activity.showKeptUpdate()
                }
            }
        }
    }
}
