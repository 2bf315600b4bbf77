package com.evvelin.xcertplay

import android.content.Intent
import android.widget.ScrollView
import android.widget.TextView
import com.carup.car.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The diagnostic report members of the main activity that its handlers call: the export thread
 * (DiPlayActivityLambda46 kinds 6-8/21, DiPlayActivityLambda5 16/17) and its results
 * (DiPlayActivityLambda10 19/21, DiPlayActivityLambda108): view on screen, serve over Wi-Fi, save
 * to the export folder. The report dialog itself is DiPlayActivityLambda46 kind 5.
 */

/** Text shown on screen is cut here; sharing keeps up to 200,000 characters. */
private const val VIEW_LIMIT = 60_000

/** The name of a saved report, stamped with the local time. */
fun DiPlayActivity.Companion.reportFileName(): String =
    "renbedor-diagnostic-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".txt"

/**
 * Builds the report on a thread named [threadName] and hands it, or the failure, to the main
 * thread.
 */
fun DiPlayActivity.runDiagnosticExport(threadName: String, onResult: (String) -> Unit, onError: (Throwable) -> Unit) {
    val context = applicationContext
    Thread({
        val report = runCatching { buildDiagnosticReportText(context) }
        handler.post {
            if (isFinishing || isDestroyed) return@post
            report.fold(onResult, onError)
        }
    }, threadName).apply {
        isDaemon = true
        start()
    }
}

/** Shows the report; it can be shared or served over Wi-Fi from here. */
fun DiPlayActivity.viewDiagnosticReport(report: String) {
    val text = TextView(this).apply {
        setTextIsSelectable(true)
        textSize = 12f
        setTextColor(Glass.current.text)
        setPadding(dp(16), dp(8), dp(16), dp(8))
        this.text = if (report.length > VIEW_LIMIT) report.take(VIEW_LIMIT) + "\n…" else report
    }
    tallButtons(
        Appearance.dialog(this)
            .setTitle(getString(R.string.save_diagnostic_report))
            .setView(ScrollView(this).apply { addView(text) })
            .setPositiveButton(getString(R.string.share_diagnostic_report)) { _, _ -> shareDiagnosticReport(report) }
            .setNeutralButton(getString(R.string.diag7_open_on_phone)) { _, _ -> DiPlayActivityLambda46(this, 21).invoke() }
            .setNegativeButton(getString(R.string.diag7_close), null)
            .show()
    )
}

/**
 * Shares the report through the chooser. This is DiPlayActivityActionTask's share branch
 * (classId 3), which stays out of the build with that file (its kind 1 needs ConnectionProgress);
 * once it is in, this becomes DiPlayActivityActionTask(this, report, 3).invoke().
 */
fun DiPlayActivity.shareDiagnosticReport(report: String) {
    val shared = if (report.length > 200_000) {
        report.take(200_000) + "\n" + getString(R.string.diag209_share_truncated, 200_000)
    } else {
        report
    }
    runCatching {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shared)
                },
                getString(R.string.share_diagnostic_report),
            )
        )
    }.onFailure { error ->
        toast(getString(R.string.diag209_report_failed, "${error::class.java.simpleName}: ${error.message}"))
    }
}

/** Serves the report on the head unit's Wi-Fi address and shows the address to open. */
fun DiPlayActivity.serveDiagnosticReport(report: String) {
    val message = when (val result = DiagnosticReportHttp.start(report)) {
        is DiagnosticReportHttp.StartResult.Started ->
            getString(R.string.diag7_http_started, result.session.url, (DiagnosticReportHttp.LIFETIME_MS / 60_000L).toInt())
        is DiagnosticReportHttp.StartResult.NoWifiAddress ->
            getString(R.string.diag7_http_no_wifi, result.seen.joinToString(", ").ifEmpty { "-" })
        is DiagnosticReportHttp.StartResult.Failed ->
            getString(R.string.diag209_report_failed, result.reason)
    }
    tallButtons(
        Appearance.dialog(this)
            .setTitle(getString(R.string.diag7_open_on_phone))
            .setMessage(message)
            .setPositiveButton(getString(R.string.diag7_http_stop)) { _, _ -> DiagnosticReportHttp.stop() }
            .setNeutralButton(getString(R.string.diag7_http_again)) { _, _ -> DiPlayActivityLambda46(this, 7).invoke() }
            .setNegativeButton(getString(R.string.diag7_close), null)
            .show()
    )
}

/** Writes the report to the export folder (a USB stick when one is there) and says where. */
fun DiPlayActivity.saveDiagnosticReport(fileName: String, report: String) {
    val message = try {
        val result = DiagnosticUsbExport.write(this, fileName, report)
        getString(
            if (result.kind == DiagnosticUsbExport.Kind.APP_PRIVATE) R.string.diag7_saved_private else R.string.diag7_saved,
            result.path,
        )
    } catch (e: DiagnosticUsbExport.NoWritableStorage) {
        getString(R.string.diag209_report_failed, e.tried.joinToString("\n"))
    }
    tallButtons(
        Appearance.dialog(this)
            .setTitle(getString(R.string.save_diagnostic_report))
            .setMessage(message)
            .setPositiveButton(getString(R.string.got_it), null)
            .show()
    )
}

