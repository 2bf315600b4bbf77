package com.evvelin.xcertplay

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.compat.isDestroyedCompat
import com.evvelin.xcertplay.network.RootShell
import com.evvelin.xcertplay.update.ApkInstallStrategy
import com.evvelin.xcertplay.update.ApkInstaller
import com.evvelin.xcertplay.update.StagedUpdate
import com.evvelin.xcertplay.update.UpdateChecker
import com.evvelin.xcertplay.update.UpdateChecker.Outcome.Available
import java.io.File

/*
 * The main activity's online update: the settings section, the update server address, the check
 * result, the download, and the install paths that DiPlayUpdateRunnable chooses between. The
 * steps off the UI thread are the app's own runnables: DiPlayActivityLambda180 (check, kept update),
 * DiPlayActivityLambda239 (check thread), DiPlayActivityProgressPost, DiPlayActivityDownloadTask,
 * DiPlayActivityDownloadResult, DiPlayActivityVerifyTask and DiPlayUpdateRunnable.
 */

private const val TAG = "DiPlayUpdate"

/** Where Lambda180 reads the update server's base URL. */
internal const val UPDATE_PREFS = "xcertplay_airplay"
internal const val UPDATE_BASE_URL = "update_base_url"

/** The tag of the update section's status line, which installStaged reports into. */
internal const val UPDATE_STATUS_TAG = "update-status"

@Volatile
private var keptUpdateHolder: DiPlayActivity.KeptUpdate? = null

/**
 * A downloaded update that waits for the person (the unknown-sources switch, the system installer,
 * or an activity that went away); the settings section offers it again.
 */
var DiPlayActivity.Companion.keptUpdate: DiPlayActivity.KeptUpdate?
    get() = keptUpdateHolder
    set(value) {
        keptUpdateHolder = value
    }

/** Verifies [apk] against [available] again off the UI thread, then installs it (DiPlayUpdateRunnable mode 0). */
fun DiPlayActivity.Companion.verifyAndInstall(view: TextView, activity: DiPlayActivity, available: Available, apk: File) {
    view.text = activity.getString(R.string.update_verifying)
    Thread(DiPlayActivityVerifyTask(activity, apk, available, false, view), "update-verify")
        .apply { isDaemon = true }.start()
}

/** The settings section "Online update". */
fun DiPlayActivity.updateSection(): DiPlayActivity.SectionSpec =
    DiPlayActivity.SectionSpec(getString(R.string.online_update_title), null) { col -> updateRows(col) }

/**
 * The section's rows: the server address (tap to edit), the status line, "Check for updates", and
 * the kept or staged update when there is one.
 */
fun DiPlayActivity.updateRows(col: LinearLayout) {
    val url = getSharedPreferences(UPDATE_PREFS, 0).getString(UPDATE_BASE_URL, null)
    valueRow(col, getString(R.string.update_source_label), url ?: getString(R.string.update_source_not_set)) {
        editUpdateSourceUrl()
    }
    // A staged update is told on the status line, as DiPlayUpdateRunnable told it when staging.
    val staged = StagedUpdate.load(this)?.takeIf { it.available.manifest.versionCode > installedVersionCode() }
    val status = label(staged?.let { getString(R.string.update_staged, it.available.manifest.versionName) } ?: "",
        15, Glass.current.muted, false).apply { tag = UPDATE_STATUS_TAG }
    col.addView(status)
    col.addView(button(getString(R.string.update_check), true, DiPlayActivityLambda180(this, status, 0)), matchButton(12))
    if (staged != null) {
        col.addView(button(getString(R.string.update_install_now), false, DiPlayActivityClickAction(this, 23)), matchButton(8))
    }
    val kept = DiPlayActivity.keptUpdate?.takeIf { it.apk.isFile }
    if (kept != null) {
        col.addView(label(getString(R.string.update_kept, kept.available.manifest.versionName), 15, Glass.current.text, false))
        col.addView(button(getString(R.string.update_install_kept), false, DiPlayActivityLambda180(this, status, 1)), matchButton(8))
    }
}

/** The update section's status line, or a detached one when the section is not shown. */
private fun DiPlayActivity.updateStatusView(): TextView =
    window.decorView.findViewWithTag<TextView>(UPDATE_STATUS_TAG) ?: TextView(this)

/** Edits the update server's base URL; an address that does not look like one is refused with its message. */
fun DiPlayActivity.editUpdateSourceUrl() {
    val prefs = getSharedPreferences(UPDATE_PREFS, 0)
    val input = EditText(this).apply {
        setText(prefs.getString(UPDATE_BASE_URL, "") ?: "")
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        isSingleLine = true
    }
    val error = label("", 14, Glass.current.bad, false)
    val body = column().apply {
        setPadding(dp(24), dp(8), dp(24), 0)
        addView(label(getString(R.string.update_source_message), 14, Glass.current.muted, false))
        addView(input)
        addView(error)
    }
    val dialog = Appearance.dialog(this)
        .setTitle(getString(R.string.update_source_title))
        .setView(body)
        .setPositiveButton(getString(R.string.save), null)
        .setNegativeButton(getString(R.string.cancel), null)
        .create()
    dialog.setOnShowListener {
        // Set here, so a refused address keeps the dialog open with its message.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val url = input.text.toString().trim()
            if (!UpdateChecker.looksLikeBaseUrl(url)) {
                error.text = getString(R.string.update_url_invalid)
                return@setOnClickListener
            }
            prefs.edit().putString(UPDATE_BASE_URL, url).apply()
            dialog.dismiss()
            if (page == "settings") render()
        }
    }
    dialog.show()
    Appearance.followAppDirection(dialog)
    tallButtons(dialog)
}

/** Shows the check's outcome in [view]; a newer version is offered with its notes. */
fun deliverOutcome(activity: DiPlayActivity, view: TextView, outcome: UpdateChecker.Outcome) {
    if (activity.isFinishing || activity.isDestroyedCompat()) return
    when (outcome) {
        is UpdateChecker.Outcome.UpToDate -> view.text = activity.getString(R.string.update_up_to_date)
        is UpdateChecker.Outcome.Failed -> view.text = activity.getString(R.string.update_check_failed, outcome.reason)
        is Available -> {
            val manifest = outcome.manifest
            view.text = activity.getString(R.string.update_available, manifest.versionName)
            // "At the next start" downloads and stages it (DiPlayUpdateRunnable keeps it as
            // files/update/staged.apk); "Install now" installs it once verified.
            val dialog = Appearance.dialog(activity)
                .setTitle(activity.getString(R.string.update_available_title, manifest.versionName))
                .setMessage(manifest.notes.ifBlank { activity.getString(R.string.update_no_notes) })
                .setPositiveButton(activity.getString(R.string.update_install)) { _, _ -> activity.downloadUpdate(outcome, view, false) }
                .setNeutralButton(activity.getString(R.string.update_at_next_start)) { _, _ -> activity.downloadUpdate(outcome, view, true) }
                .setNegativeButton(activity.getString(R.string.update_later), null)
                .create()
            dialog.show()
            Appearance.followAppDirection(dialog)
            activity.tallButtons(dialog)
        }
    }
}

/**
 * Downloads [available] into the cache's update folder with a progress dialog; the download task
 * hands the file on to verification. [keepForNextStart] stages it instead of installing it.
 */
fun DiPlayActivity.downloadUpdate(available: Available, view: TextView, keepForNextStart: Boolean) {
    val name = available.manifest.versionName
    val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
    val percent = label("0%", 15, Glass.current.muted, false)
    val body = column().apply {
        setPadding(dp(24), dp(16), dp(24), dp(8))
        addView(bar)
        addView(percent)
    }
    val dialog = Appearance.dialog(this)
        .setTitle(getString(R.string.update_downloading, name))
        .setView(body)
        .setCancelable(false)
        .create()
    updateProgressDialog = dialog
    dialog.show()
    Appearance.followAppDirection(dialog)
    view.text = getString(R.string.update_downloading, name)
    val file = File(File(cacheDir, "update"), available.manifest.apk)
    Thread(DiPlayActivityDownloadTask(available, file, this, bar, percent, dialog, view, keepForNextStart), "update-download")
        .apply { isDaemon = true }.start()
}

/** Re-renders the settings page, where the kept update is offered (or no longer is). */
fun DiPlayActivity.showKeptUpdate() {
    if (page == "settings" && !isFinishing && !isDestroyedCompat()) render()
}

/** Asks for the "unknown sources" switch (before API 26), which the kept update waits for. */
fun DiPlayActivity.askForUnknownSources() {
    val dialog = Appearance.dialog(this)
        .setTitle(getString(R.string.update_unknown_sources_title))
        .setMessage(getString(R.string.update_unknown_sources_body))
        .setPositiveButton(getString(R.string.update_open_settings)) { _, _ ->
            openSystem(Intent(Settings.ACTION_SECURITY_SETTINGS))
        }
        .setNegativeButton(getString(R.string.cancel), null)
        .create()
    dialog.show()
    Appearance.followAppDirection(dialog)
    tallButtons(dialog)
}

/**
 * The activity went away during the download or its check: the update is kept, and the screen now
 * in front (if any) offers it.
 */
fun DiPlayActivity.handUpdateOn(available: Available, file: File) {
    DiPlayActivity.keptUpdate = DiPlayActivity.KeptUpdate(available, file)
    Log.i(TAG, "update ${available.manifest.versionName} handed on to the next screen")
    DiPlayActivity.resumedScreen?.get()?.takeIf { it !== this }?.showKeptUpdate()
}

/** Tells why a downloaded update was refused (it is already deleted). */
fun DiPlayActivity.refuseUpdate(message: String) {
    Log.w(TAG, "update refused: $message")
    if (isFinishing || isDestroyedCompat()) return
    val dialog = Appearance.dialog(this)
        .setTitle(getString(R.string.update_refused_title))
        .setMessage(message)
        .setPositiveButton(getString(R.string.got_it), null)
        .create()
    dialog.show()
    Appearance.followAppDirection(dialog)
    tallButtons(dialog)
}

/**
 * Installs the update that DiPlayUpdateRunnable staged as files/update/staged.apk, after verifying
 * it again. One that is gone or not newer than the installed version is discarded.
 */
fun DiPlayActivity.installStaged(reason: String) {
    val view = updateStatusView()
    val staged = StagedUpdate.load(this)
    if (staged == null || staged.available.manifest.versionCode <= installedVersionCode()) {
        StagedUpdate.discard(this)
        view.text = getString(R.string.update_nothing_staged)
        showKeptUpdate()
        return
    }
    Log.i(TAG, "installing staged update ${staged.available.manifest.versionName}: $reason")
    DiPlayActivity.verifyAndInstall(view, this, staged.available, staged.apk)
}

/** Hands [file] to the system installer (the update stays kept, so it can be offered again). */
fun DiPlayActivity.installViaSystemIntent(file: File, view: TextView) {
    try {
        ApkInstaller.installWithIntent(this, file)
        view.text = getString(R.string.update_installer_opened)
    } catch (e: Exception) {
        Log.w(TAG, "system installer failed", e)
        view.text = getString(R.string.update_install_failed, e.message ?: e.javaClass.simpleName)
    }
}

/** Installs [file] with `pm install` through a root shell, after the system refused the session. */
fun DiPlayActivity.installUpdatePrivileged(file: File, view: TextView) {
    view.text = getString(R.string.update_installing)
    val context = applicationContext
    Thread({
        val result = privilegedInstall(context, file)
        runOnUiThread {
            if (isFinishing || isDestroyedCompat()) return@runOnUiThread
            view.text = when (result) {
                is ApkInstaller.RootInstall.Dispatched -> getString(R.string.update_privileged_started)
                is ApkInstaller.RootInstall.Failed -> getString(R.string.update_privileged_failed, result.reason)
                is ApkInstaller.RootInstall.Unavailable -> getString(R.string.update_privileged_failed, result.reason)
            }
        }
    }, "update-root").apply { isDaemon = true }.start()
}

/**
 * Runs `pm install -r` on [apk] as root. The path and the package name go into a shell command, so
 * only the shapes [ApkInstallStrategy] admits (a download in the app's cache, a dotted package
 * name) are passed.
 */
internal fun privilegedInstall(context: Context, apk: File): ApkInstaller.RootInstall {
    val path = runCatching { apk.canonicalPath }.getOrDefault(apk.absolutePath)
    val pkg = context.packageName
    if (!ApkInstallStrategy.SOURCE.matches(path)) return ApkInstaller.RootInstall.Failed("not a downloaded update: $path")
    if (!ApkInstallStrategy.PACKAGE.matches(pkg)) return ApkInstaller.RootInstall.Failed("invalid package name: $pkg")
    if (!RootShell.available()) return ApkInstaller.RootInstall.Unavailable("su not found")
    val result = RootShell.run(listOf("pm install -r -i $pkg $path"), 120_000L)
    Log.i(TAG, "root install: $result")
    return if (result.ok) ApkInstaller.RootInstall.Dispatched
    else ApkInstaller.RootInstall.Failed(result.output.ifBlank { "exit ${result.exitCode}" })
}
