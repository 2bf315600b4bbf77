/*
 * Locates an su binary and feeds shell commands to it, returning the exit code, the collected
 * output and a success flag. suPath checks a fixed list of locations and then each PATH directory.
 * run writes every command and a final "exit" to su's stdin, and a daemon thread collects merged
 * stdout and stderr. The caller waits up to the timeout and destroys the process if it has not
 * exited. Any exception becomes a failed Result that carries the exception name and message.
 */
package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.compat.RealApi
import java.io.File
import java.util.concurrent.TimeUnit

object RootShell {

    /**
     * exitCode is null when su is missing, the timeout passed or an exception occurred; ok is true
     * only for exit code 0.
     */
    class Result(val exitCode: Int?, val output: String, val ok: Boolean) {
        override fun toString(): String =
            "ok=$ok exit=${exitCode ?: "none"} output=${output.trim().take(300).replace('\n', ' ')}"
    }

    @JvmField
    val SU_PATHS = listOf(
        "/system/xbin/su",
        "/system/bin/su",
        "/sbin/su",
        "/su/bin/su",
        "/su/xbin/su",
        "/system/sbin/su",
        "/vendor/bin/su",
        "/vendor/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/debug_ramdisk/su",
    )

    @JvmStatic
    fun available(): Boolean = suPath() != null

    @JvmStatic
    fun suPath(): String? {
        // Each existence check sits inside runCatching, so an error counts as absent; the fixed
        // list wins over PATH.
        SU_PATHS.firstOrNull { runCatching { File(it).exists() }.getOrDefault(false) }?.let { return it }
        // An unset PATH becomes an empty string and blank entries are dropped, so no directory is
        // checked.
        System.getenv("PATH").orEmpty().split(':').filter { it.isNotBlank() }.forEach { dir ->
            val f = File(dir, "su")
            if (runCatching { f.exists() }.getOrDefault(false)) return f.path
        }
        return null
    }

    /**
     * Runs one [command] through su, waiting at most [timeoutSeconds], and keeps at most
     * [maxOutputBytes] bytes of its output.
     */
    fun run(command: String, timeoutSeconds: Long, maxOutputBytes: Int): Result {
        val result = run(listOf(command), TimeUnit.SECONDS.toMillis(timeoutSeconds))
        val bytes = result.output.toByteArray(Charsets.UTF_8)
        // Output is measured in UTF-8 bytes. With a limit of 4096, a 5000-byte output keeps its
        // first 4096 bytes, and the exit code and ok are kept.
        if (bytes.size <= maxOutputBytes) return result
        return Result(result.exitCode, String(bytes, 0, maxOutputBytes, Charsets.UTF_8), result.ok)
    }

    fun run(commands: List<String>, timeoutMs: Long): Result {
        // Without su, no process is started.
        val su = suPath() ?: return Result(null, "su not found", false)
        var started: Process? = null
        return try {
            val process = ProcessBuilder(su)
                .redirectErrorStream(true)
                .start()
            started = process
            // Closing the writer closes su's stdin after "exit", so the commands run in order
            // within one session.
            process.outputStream.bufferedWriter().use { writer ->
                for (command in commands) {
                    writer.write(command)
                    writer.write("\n")
                }
                writer.write("exit\n")
            }

            val buffer = StringBuilder()
            // Reading on a separate thread keeps a full output pipe from stalling su while this
            // thread waits. The appends are synchronized because the buffer is read below.
            val reader = Thread({
                runCatching {
                    process.inputStream.bufferedReader().use { input ->
                        val chars = CharArray(1024)
                        while (true) {
                            val read = input.read(chars)
                            if (read < 0) break
                            synchronized(buffer) { buffer.appendRange(chars, 0, read) }
                        }
                    }
                }
            }, "root-shell-output")
            // As a daemon, a reader stuck on a blocked read cannot keep the process alive.
            reader.isDaemon = true
            reader.start()

            // Process.waitFor with a timeout is used only from API 26; older APIs poll exitValue
            // every 100 ms until the deadline.
            val exited = if (RealApi.SDK_INT >= 26) {
                if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) process.exitValue() else null
            } else {
                val deadline = android.os.SystemClock.elapsedRealtime() + timeoutMs
                var code: Int? = null
                while (android.os.SystemClock.elapsedRealtime() < deadline) {
                    try {
                        code = process.exitValue()
                        break
                    } catch (_: IllegalThreadStateException) {
                        android.os.SystemClock.sleep(100)
                    }
                }
                code
            }
            // On timeout the process is destroyed, and because exited stays null, ok is false.
            if (exited == null) process.destroy()
            // Gives the reader up to 500 ms to drain the remaining output; the output may still be
            // partial.
            reader.join(500)
            val ok = exited == 0
            Result(exited, synchronized(buffer) { buffer.toString() }, ok)
        } catch (t: Throwable) {
            // started is set only after start succeeds, so a failure while writing stdin still
            // destroys the process.
            started?.destroy()
            Result(null, "${t.javaClass.simpleName}: ${t.message}", false)
        }
    }
}
