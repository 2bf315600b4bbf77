/*
 * Downloads the APK of an available update into a file on the calling thread and posts per-mille
 * progress to the UI after each write. The labelled run block yields null on success or a readable
 * error string. Whatever it yields is passed to DiPlayActivityDownloadResult on the UI thread. A
 * positive manifest size limits the download both before and during reading, and an oversized or
 * failed file is deleted.
 */
package com.evvelin.xcertplay

import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView

import com.evvelin.xcertplay.update.UpdateChecker

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class DiPlayActivityDownloadTask(
    private val available: UpdateChecker.Outcome.Available,
    private val file: File,
    private val activity: DiPlayActivity,
    private val bar: ProgressBar,
    private val view: TextView,
    private val dialog: AlertDialog,
    private val statusView: TextView,
    private val flag: Boolean
) : Runnable {

    override fun run() {
        val error: String? = run download@{
            // A malformed URL or failed open returns before the try block, so no connection is
            // left to disconnect.
            val connection = try {
                (URL(available.apkUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000
                    readTimeout = 15_000
                    useCaches = false
                    requestMethod = "GET"
                }
            } catch (exception: IOException) {
                return@download "cannot reach server: ${exception.message}"
            }
            try {
                if (connection.responseCode != 200) {
                    return@download "server returned HTTP ${connection.responseCode}"
                }
                val total = connection.contentLength.toLong()
                // contentLength is -1 when unknown, so only a known length above a positive
                // manifest size is rejected before reading.
                if (available.manifest.size > 0 && total > available.manifest.size) {
                    return@download "server sends $total bytes, more than the ${available.manifest.size} announced"
                }
                // The progress denominator uses the manifest size when Content-Length is missing;
                // if both are unknown, progress stays at 0.
                val expected = if (total > 0) total else available.manifest.size
                file.parentFile?.mkdirs()
                var oversized = false
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(65_536)
                        var downloaded = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // The limit is checked before writing, so the chunk that crosses it
                            // never reaches the file.
                            if (available.manifest.size > 0 && downloaded > available.manifest.size) {
                                oversized = true
                                break
                            }
                            output.write(buffer, 0, read)
                            // Progress is in thousandths: 3,000,000 of 6,000,000 bytes gives 500,
                            // and the clamp stops an understated length from going past 1000.
                            val fraction = if (expected > 0) {
                                (1000L * downloaded / expected).toInt().coerceIn(0, 1000)
                            } else 0
                            activity.runOnUiThread(
                                DiPlayActivityProgressPost(
                                    activity,
                                    bar,
                                    fraction,
                                    view,
                                    2
                                )
                            )
                        }
                        output.flush()
                    }
                }
                // The oversized file is deleted, and the error names the announced size.
                if (oversized) {
                    runCatching { file.delete() }
                    "download is larger than the ${available.manifest.size} bytes announced"
                } else null
            } catch (exception: IOException) {
                runCatching { file.delete() }
                "download failed: ${exception.message}"
            } finally {
                connection.disconnect()
            }
        }
        activity.runOnUiThread(
            DiPlayActivityDownloadResult(
                activity,
                dialog,
                error,
                available,
                file,
                statusView,
                flag
            )
        )
    }
}
