package com.evvelin.xcertplay

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Records uncaught exceptions as `files/logs/crash-<time>.txt` (read back by the diagnostics
 * export), then hands the crash on to the handler that was installed before.
 */
object CrashRecorder {
    private val installed = AtomicBoolean(false)

    /** Installs the recorder once per process; later calls do nothing. */
    @JvmStatic
    fun install(context: Context) {
        if (!installed.compareAndSet(false, true)) return
        val logs = File((context.applicationContext ?: context).filesDir, "logs")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            // Writing the record must never stop the crash from reaching the previous handler.
            runCatching { write(logs, thread, error) }
            previous?.uncaughtException(thread, error)
        }
    }

    internal fun write(logs: File, thread: Thread, error: Throwable): File {
        logs.mkdirs()
        val now = Date()
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(now)
        val trace = StringWriter()
        error.printStackTrace(PrintWriter(trace))
        val file = File(logs, "crash-$stamp.txt")
        file.writeText(
            "time=${SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(now)}\n" +
                "thread=${thread.name}\n" +
                "device=${Build.MANUFACTURER} ${Build.MODEL} api=${Build.VERSION.SDK_INT}\n\n" +
                trace,
        )
        return file
    }
}
