/*
 * Records this app's own logcat output into files/logs/logcat.log on a background thread, keeping
 * one earlier copy in logcat-previous.log. Only the first start call spawns logcat, and later
 * calls return early. Each line is filtered to this process, skipped if it matches graphicsNoise,
 * redacted through DiagnosticRedactor and appended. The file is flushed after each line, synced to
 * disk at most every three seconds, and moved into the previous file once it passes 1 MiB.
 */
package com.evvelin.xcertplay

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.evvelin.xcertplay.compat.RealApi
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.io.copyTo
import kotlin.io.forEachLine
import kotlin.io.writeText
import kotlin.text.Charsets
import kotlin.text.Regex

object LogcatRecorder {
    /**
     * Set by the first start call that passes the API check and never cleared, so later calls only
     * reinstall the crash recorder.
     */
    private val started = AtomicBoolean(false)

    @JvmStatic
    fun start(context: Context) {
        // Runs on every call, before the API and started checks.
        CrashRecorder.install(context)
        if (RealApi.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !started.compareAndSet(false, true)) return

        val logs = File(context.applicationContext.filesDir, "logs")
        Thread({
            runCatching {
                logs.mkdirs()

                val destination = File(logs, "logcat.log")
                val previous = File(logs, "logcat-previous.log")
                // Saves the last session's log before the header below overwrites it; an empty or
                // absent file leaves the previous copy untouched.
                if (destination.length() > 0L) destination.copyTo(previous, overwrite = true)

                val pid = android.os.Process.myPid()
                destination.writeText(
                    "Free Auto logcat recording started pid=$pid api=${RealApi.SDK_INT} " +
                        "claimed=${Build.VERSION.SDK_INT}\n",
                )

                val command = arrayListOf("logcat", "-v", "time")
                // `logcat --pid` is only used from API 24; on older devices lines are
                // filtered in-process against the parenthesized pid instead.
                if (RealApi.SDK_INT >= Build.VERSION_CODES.N) {
                    command += "--pid=$pid"
                }
                val process = ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start()

                // Matches the pid in parentheses with optional leading spaces, such as "( 1234)"
                // or "(1234)".
                val pidMarker = Regex("""\(\s*$pid\)""")
                val stream = FileOutputStream(destination, true)
                val writer = OutputStreamWriter(stream, Charsets.UTF_8)
                // Starts at the file's byte length, then adds each line's character count plus one
                // for the newline.
                var bytes = destination.length()
                var lastSync = SystemClock.elapsedRealtime()
                try {
                    BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8192).forEachLine { line ->
                        // Skip foreign processes on devices without `--pid` support.
                        if (RealApi.SDK_INT < Build.VERSION_CODES.N && !line.contains(pidMarker)
                        ) {
                            return@forEachLine
                        }
                        if (!graphicsNoise.containsMatchIn(line)
                        ) {
                            // A line whose redaction throws or returns null is dropped, not
                            // written unredacted.
                            val redacted = runCatching { DiagnosticRedactor.redact(line) }
                                .getOrNull() ?: return@forEachLine
                            writer.write(redacted)
                            writer.write("\n")
                            bytes += redacted.length + 1L

                            val now = SystemClock.elapsedRealtime()
                            // With lines arriving 0 ms, 2 s and 3.5 s after the last sync, only
                            // the 3.5 s line triggers fd.sync; the other two are only flushed.
                            if (now - lastSync >= 3_000L) {
                                // Sync to disk at most every three seconds.
                                writer.flush()
                                runCatching { stream.fd.sync() }
                                lastSync = now
                            } else {
                                writer.flush()
                            }

                            // Rotate once the log exceeds 1 MiB.
                            if (bytes > 1024L * 1024L) {
                                writer.flush()
                                runCatching { stream.fd.sync() }
                                destination.copyTo(previous, overwrite = true)
                                // The stream was opened in append mode, so writes after truncating
                                // continue from offset zero.
                                stream.channel.truncate(0)
                                bytes = 0L
                                lastSync = now
                            }
                        }
                    }
                } finally {
                    runCatching {
                        writer.flush()
                        writer.close()
                    }
                    runCatching { stream.close() }
                    // Reached when logcat's output ends or a write throws; any exception is then
                    // swallowed by the outer runCatching.
                    process.destroy()
                }
            }
        }, "diplay-logcat").apply {
            // As a daemon, this thread does not keep the JVM running.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }
    }
}
