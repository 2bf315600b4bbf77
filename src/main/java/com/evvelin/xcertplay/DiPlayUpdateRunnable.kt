/*
 * Finishes an APK update on the UI thread, in one of two modes fixed by the constructor used. Mode
 * 0 reads a verification result: a verified APK is staged with its manifest in shared preferences
 * or passed to an installer, a refused or failed one is deleted, and a finishing activity gets the
 * APK handed back. The installer route can start a PackageInstaller session on a background thread
 * whose callback posts a mode 1 instance to updateView. Mode 1 reports success, offers a
 * privileged install for errors that look like a system block, and otherwise uses the system
 * install intent.
 */
package com.evvelin.xcertplay

import android.os.SystemClock
import android.util.Log
import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.update.ApkInstaller
import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File
import java.util.Locale

/**
 * Update steps that run on the UI thread. Mode 0 acts on the verification of a
 * downloaded APK: a verified APK is either kept staged for the next start or
 * installed, a refused one is deleted. Mode 1 acts on the result of the
 * PackageInstaller session.
 */
class DiPlayUpdateRunnable : Runnable {
    /**
     * Mode: 0 from the verification constructor, 1 from the session-result constructor; run treats
     * any non-zero value as mode 1.
     */
    private val classId: Int
    private val activity: DiPlayActivity
    private val available: UpdateChecker.Outcome.Available
    /**
     * The APK being handled; staging in mode 0 may move it to a new path, and refusals delete it.
     */
    private val file: File

    /** The [ApkInstaller.Verification] in mode 0, the session error (or null) in mode 1. */
    private val payload: Any?

    /** Keep the update for the next start in mode 0, installed in mode 1. */
    private val flag: Boolean
    private val updateView: TextView

    constructor(
        activity: DiPlayActivity,
        available: UpdateChecker.Outcome.Available,
        file: File,
        verification: ApkInstaller.Verification,
        autoMode: Boolean,
        updateView: TextView,
    ) {
        classId = 0
        this.activity = activity
        this.available = available
        this.file = file
        payload = verification
        flag = autoMode
        this.updateView = updateView
    }

    /**
     * Mode 1 constructor, built by the onResult callback in mode 0 with the session's outcome.
     */
    constructor(
        activity: DiPlayActivity,
        installed: Boolean,
        updateView: TextView,
        error: String?,
        file: File,
        available: UpdateChecker.Outcome.Available,
    ) {
        classId = 1
        this.activity = activity
        flag = installed
        this.updateView = updateView
        payload = error
        this.file = file
        this.available = available
    }

    override fun run() {
        when (classId) {
            0 -> {
                // The cast holds because only the mode 0 constructor sets classId to 0, and it
                // always stores a Verification.
                val verification = payload as ApkInstaller.Verification
                val autoMode = flag
                if (activity.isFinishing || activity.isDestroyedCompat()) {
                    // The activity is gone: hand the downloaded APK on instead of acting here.
                    activity.handUpdateOn(available, file)
                    // The verification result is not inspected on this path, so refused APKs are
                    // handed on too.
                    return
                }
                when (verification) {
                    is ApkInstaller.Verification.Ok -> if (autoMode) {
                        val context = activity.applicationContext
                        val manifest = available.manifest
                        // Move the APK to a fixed place and remember its manifest for the next start.
                        val staged = runCatching {
                            // The target is update/staged.apk under the app's private files
                            // directory; mkdirs creates the folder when it is missing.
                            val target = File(File(context.filesDir, "update"), "staged.apk")
                            target.parentFile?.mkdirs()
                            // If file already is the target nothing moves; if renameTo fails, the
                            // APK is copied over any old staged.apk and the original deleted.
                            if (file.absolutePath != target.absolutePath && !file.renameTo(target)) {
                                file.copyTo(target, overwrite = true)
                                file.delete()
                            }
                            // Mode 0 is MODE_PRIVATE; commit() writes synchronously and returns
                            // false if the write fails, which leaves staged false.
                            context.getSharedPreferences("free_auto_staged_update", 0).edit()
                                .putInt("versionCode", manifest.versionCode)
                                .putString("versionName", manifest.versionName)
                                .putString("apk", manifest.apk)
                                .putString("sha256", manifest.sha256)
                                .putLong("size", manifest.size)
                                .putString("notes", manifest.notes)
                                .putString("apkUrl", available.apkUrl)
                                // Wall-clock time of the device's boot.
                                .putLong("bootStart", System.currentTimeMillis() - SystemClock.elapsedRealtime())
                                .commit()
                        }.getOrDefault(false)
                        // Any exception while moving or writing also yields false through
                        // getOrDefault, so every failure shows the storage error below.
                        if (staged) {
                            Log.i("DiPlayUpdate", "update ${available.manifest.versionName} verified and kept for the next start (CarPlay running)")
                            updateView.text = activity.getString(R.string.update_staged, available.manifest.versionName)
                            // Redraw only when the settings page is the current one.
                            if (activity.page == "settings") activity.render()
                        } else {
                            updateView.text = activity.getString(R.string.update_download_failed, "storage")
                        }
                    } else {
                        // Not auto mode: below API 26 with the setting at 0 the update waits for
                        // the switch; otherwise API 21 and up use a PackageInstaller session, and
                        // older releases the system install intent.
                        val sdk = RealApi.SDK_INT
                        val unknownSources = activity.unknownSourcesSetting()
                        if (sdk < 26 && unknownSources == 0) {
                            // Unknown sources is off: keep the update on disk and ask for
                            // the switch first.
                            val update = DiPlayActivity.KeptUpdate(available, file)
                            update.waitingForUnknownSources = true
                            // Stored on DiPlayActivity itself rather than on this instance, so it
                            // is still there after this runnable ends.
                            DiPlayActivity.keptUpdate = update
                            Log.i("DiPlayUpdate", "unknown sources off: update kept, asking for the switch first")
                            activity.showKeptUpdate()
                            activity.askForUnknownSources()
                        } else if (sdk >= 21) {
                            // Set before the thread starts, so this text stays until mode 1
                            // replaces it.
                            updateView.text = activity.getString(R.string.update_installing)
                            // The session result is handled on the UI thread by mode 1.
                            val onResult: (Boolean, String?) -> Unit = { installed, error ->
                                updateView.post(DiPlayUpdateRunnable(activity, installed, updateView, error, file, available))
                            }
                            val context = activity.applicationContext
                            if (sdk < 21) {
                                onResult(false, "PackageInstaller needs Android 5.0")
                            } else {
                                // The session install runs on its own daemon thread so it does not
                                // block the UI thread.
                                Thread(Runnable {
                                    ApkInstaller.installWithSession(context, file, onResult)
                                }, "update-session").also { it.isDaemon = true }.start()
                            }
                        } else {
                            // Below API 21 with unknown sources allowed: remember the update, then
                            // hand file to the system install intent.
                            DiPlayActivity.keptUpdate = DiPlayActivity.KeptUpdate(available, file)
                            activity.installViaSystemIntent(file, updateView)
                        }
                    }
                    is ApkInstaller.Verification.ShaMismatch -> {
                        // Each refusal deletes the APK, ignoring any failure to do so, shows a
                        // short reason in updateView and passes a longer message to refuseUpdate.
                        try {
                            file.delete()
                        } catch (e: Throwable) {
                        }
                        updateView.text = activity.getString(R.string.update_refused_sha_short)
                        var message = activity.getString(R.string.update_refused_sha)
                        activity.refuseUpdate(message)
                    }
                    is ApkInstaller.Verification.PackageMismatch -> {
                        try {
                            file.delete()
                        } catch (e: Throwable) {
                        }
                        updateView.text = activity.getString(R.string.update_refused_package_short)
                        // A null actual package name is shown as ?.
                        var message = activity.getString(R.string.update_refused_package, verification.actual ?: "?", verification.expected)
                        activity.refuseUpdate(message)
                    }
                    is ApkInstaller.Verification.SignatureMismatch -> {
                        try {
                            file.delete()
                        } catch (e: Throwable) {
                        }
                        updateView.text = activity.getString(R.string.update_refused_signature_short)
                        var message = activity.getString(R.string.update_refused_signature)
                        activity.refuseUpdate(message)
                    }
                    is ApkInstaller.Verification.VersionMismatch -> {
                        try {
                            file.delete()
                        } catch (e: Throwable) {
                        }
                        updateView.text = activity.getString(R.string.update_refused_version_short)
                        // Announced, actual and installed versions are passed as strings; an
                        // unknown actual version shows as ?.
                        var message = activity.getString(R.string.update_refused_version, verification.announced.toString(), verification.actual?.toString() ?: "?", verification.installed.toString())
                        activity.refuseUpdate(message)
                    }
                    is ApkInstaller.Verification.Incompatible -> {
                        try {
                            file.delete()
                        } catch (e: Throwable) {
                        }
                        updateView.text = activity.getString(R.string.update_refused_incompatible_short)
                        var message = activity.getString(R.string.update_refused_incompatible, verification.reason)
                        activity.refuseUpdate(message)
                    }
                    is ApkInstaller.Verification.Error -> {
                        // A failed check also deletes the file but only shows the reason;
                        // refuseUpdate is not called.
                        try {
                            file.delete()
                        } catch (e: Throwable) {
                        }
                        updateView.text = activity.getString(R.string.update_check_failed, verification.reason)
                    }
                }
            }
            else -> {
                // If the activity is finishing or destroyed, the result is dropped without any UI
                // change.
                val installed = flag
                // Null here means the session gave no error text.
                val error = payload as String?
                if (activity.isFinishing || activity.isDestroyedCompat()) return
                if (installed) {
                    updateView.text = activity.getString(R.string.update_installed)
                    return
                }
                // Errors that mean the system blocked the install: offer the privileged install.
                if (error != null) {
                    // Locale.ROOT keeps the lowercase match independent of the device language;
                    // any one of the substrings below selects the privileged-install dialog.
                    val lower = error.lowercase(Locale.ROOT)
                    if (lower.contains("install_failed_invalid_apk") ||
                        lower.contains("apkauth") ||
                        lower.contains("whitelist") ||
                        lower.contains("not allowed by") ||
                        lower.contains("rejected by")
                    ) {
                        // Confirming hands the same file to installUpdatePrivileged; cancelling
                        // only closes the dialog.
                        val dialog = Appearance.dialog(activity)
                            .setTitle(activity.getString(R.string.update_blocked_title))
                            .setMessage(activity.getString(R.string.update_blocked_message))
                            .setPositiveButton(activity.getString(R.string.update_try_privileged)) { _, _ ->
                                activity.installUpdatePrivileged(file, updateView)
                            }
                            .setNegativeButton(activity.getString(R.string.cancel), null)
                            .create()
                        dialog.show()
                        Appearance.followAppDirection(dialog)
                        return
                    }
                }
                // Any other failure, or a null error, falls back to the system install intent,
                // keeping the update on DiPlayActivity first.
                DiPlayActivity.keptUpdate = DiPlayActivity.KeptUpdate(available, file)
                activity.installViaSystemIntent(file, updateView)
            }
        }
    }
}
