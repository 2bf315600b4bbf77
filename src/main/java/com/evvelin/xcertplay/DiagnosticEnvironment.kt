@file:JvmName("DiagnosticEnvironment")

package com.evvelin.xcertplay

import android.content.Context
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.systemService
import java.io.File

/**
 * Matches the "( 123)" pid field of the time format, including its padding spaces.
 */
private val pid = Regex("""\(\s*\d+\)""")

// Board, hardware and ABI of the device.
private fun boardAndAbiSummary(): String {
    val core = "board=${Build.BOARD} hardware=${Build.HARDWARE} abi=${Build.CPU_ABI}"
    val abis = if (RealApi.SDK_INT >= 21) " abis=${Build.SUPPORTED_ABIS.joinToString()}" else ""
    return core + abis
}

// Availability of Android audio-effect helpers (Android 4.1+). Diagnostics-only —
// no microphone capture is started.
private fun audioEffectsSummary(): String {
    if (RealApi.SDK_INT < 16) return "api-too-low"
    // An availability check that throws is reported as false.
    val aec = runCatching { AcousticEchoCanceler.isAvailable() }.getOrDefault(false)
    val ns = runCatching { NoiseSuppressor.isAvailable() }.getOrDefault(false)
    return "AcousticEchoCanceler=$aec NoiseSuppressor=$ns"
}

// Wi-Fi state, 5 GHz support and the frequency of the current connection. 5 GHz
// support and the connection frequency can only be read on Android 5.0+.
private fun wifiSummary(wm: WifiManager?): String {
    if (wm == null) return "no WifiManager"
    val connection = runCatching { wm.connectionInfo }.getOrNull()
    val enabled = wm.isWifiEnabled
    val state = wm.wifiState
    val supports5Ghz = if (RealApi.SDK_INT >= 21) wm.is5GHzBandSupported() else "unknown"
    val connFreq = if (RealApi.SDK_INT >= 21) connection?.frequency else "n/a"
    // networkId is -1 when no network is connected.
    val connNet = if (connection != null && connection.networkId >= 0) "yes" else "no"
    return "enabled=$enabled state=$state 5GHzSupported=$supports5Ghz " +
        "connectedFrequency=$connFreq connectedNetwork=$connNet"
}

// Whether the app is exempt from battery optimisation (Android 6.0+).
private fun batteryOptimizationSummary(context: Context): Any? = when {
    RealApi.SDK_INT < 23 -> "n/a"
    else -> context.systemService(PowerManager::class.java)
        ?.isIgnoringBatteryOptimizations(context.packageName)
}

// Dumps the newest 20000 lines of the given logcat buffers.
private fun appLogcatRead(vararg buffers: String): List<String> {
    // With buffers "main" and "system" this builds "logcat -d -v time -b main -b system -t 20000";
    // -d makes logcat exit after dumping, so the read ends.
    val cmd = buildList {
        add("logcat"); add("-d"); add("-v"); add("time")
        for (buffer in buffers) { add("-b"); add(buffer) }
        add("-t"); add(20000.toString())
    }
    val process = ProcessBuilder(cmd)
        .redirectErrorStream(true)
        .start()
    // All output is read before waitFor; waiting first could stall once the child fills the pipe
    // buffer.
    return process.inputStream.bufferedReader().use { it.readLines() }.also { process.waitFor() }
}

/** A message is listed at most this many times; later occurrences are only counted
 *  for the occurrences summary at the end of the condensed log. */
private const val condensedVisibleLines = 20

/** Common lines emitted by graphics/codec stacks that we don't want to share in the
 *  saved report: EGL/Adreno renderer chatter and "unsupported capability" warnings. */
internal val graphicsNoise = Regex(
    "\\b(?:" +
        "[VDI]/(?:EGL_emulation|eglCodecCommon|HostConnection|OpenGLRenderer|" +
        "Adreno[\\w-]*|libEGL|Gralloc\\w*|qdgralloc|mali\\w*|RenderThread|" +
        "BufferQueueProducer|BoostFramework|ContentCatcher|ViewContentFactory)" +
        "\\b|getSlotFromBufferLocked|HostConnection\\[|glUtilsParamSize|" +
        "[WI]/(?:AudioCapabilities|VideoCapabilities)\\b.*(?:Unsupported|Unrecognized)|" +
        "W/Utils\\b.*could not parse" +
    ")"
)

/** Condense raw logcat lines for sharing. Blank and [graphicsNoise] lines are dropped,
 *  consecutive repeats of the same message are folded into a "repeated" note, and a
 *  message is hidden once it has been seen more than [condensedVisibleLines] times
 *  (separator lines starting with "---------" excepted). The newest [tail] lines are
 *  kept, followed by a summary of the most frequent hidden messages. */
private fun condense(lines: List<String>, tail: Int): List<String> {
    val out = ArrayList<String>(lines.size)
    val seen = HashMap<String, Int>()
    var lastKey: String? = null
    var lastVisible = false
    var lastCollapsed = 0

    // Flush a folded run: note the repeats after the still-visible line, or add them
    // to the message's total count when the line is hidden.
    fun flushCollapsed() {
        if (lastCollapsed > 0) {
            // While the line is still visible its folded repeats are not added to seen, so the
            // visibility limit counts runs of a message rather than single lines.
            if (lastVisible) out.add("    (previous line repeated $lastCollapsed more times)")
            else lastKey?.let { seen[it] = (seen[it] ?: 0) + lastCollapsed }
            lastCollapsed = 0
        }
    }

    for (line in lines) {
        if (line.isBlank() || graphicsNoise.containsMatchIn(line)) continue
        // Compare by the line with its leading 19-char timestamp ("MM-DD HH:MM:SS.mmm")
        // and the "(pid)" field dropped, so the same message from different timestamps
        // or pids counts as one.
        val key = line.let { it.substring(19.coerceAtMost(it.length)) }.replace(pid, "")
        if (key == lastKey) {
            lastCollapsed++
        } else {
            flushCollapsed()
            lastKey = key
            val c = (seen[key] ?: 0) + 1
            seen[key] = c
            // Separator lines stay visible however often they repeat, though they are still
            // counted.
            lastVisible = c <= condensedVisibleLines || line.startsWith("---------")
            if (lastVisible) out.add(line)
        }
    }
    flushCollapsed()
    // Lines past the visibility limit were dropped from the listing above; summarize
    // each once with the occurrence count the condensation recorded.
    val repeated = seen.filterValues { it > condensedVisibleLines }.entries.sortedByDescending { it.value }
    val guide = if (repeated.isEmpty()) emptyList()
        else listOf("--- logcat messages shown only $condensedVisibleLines times (total occurrences) ---") +
            repeated.take(50).map { "x${it.value}  ${it.key}" }
    // The tail limit trims only the listed lines; the summary is appended after it, so it is
    // always kept whole.
    return out.takeLast(tail) + guide
}

// First line of the file, trimmed; null when it is missing, empty or unreadable.
internal fun readProcFirstLine(path: String): String? =
    runCatching { File(path).inputStream().bufferedReader().use { it.readLine()?.trim() } }
        .getOrNull()?.takeIf { it.isNotEmpty() }

private fun snapshotLine(out: ArrayList<String>, label: String, action: () -> Any?) {
    // A failing probe becomes "error <ExceptionName>" on its own line instead of aborting the
    // whole snapshot.
    out += "$label: ${runCatching { action() }.fold({ it }, { "error ${it.javaClass.simpleName}" })}"
}

/** At most this many crash records, newest first, go into a report. */
private const val reportCrashes = 3

/**
 * Builds the diagnostic report that the main activity shows, saves, serves and shares, and that
 * a diagnostic recording captures: the device, memory and radio state, the redaction health, the
 * newest crash records of [CrashRecorder], and the app's recorded logcat (condensed). The whole
 * text is redacted with [DiagnosticRedactor.scrubReport], the saved Wi-Fi, phone and hotspot
 * values being masked literally too. Runs off the main thread: logcat and /proc reads can block.
 */
internal fun buildDiagnosticReport(context: Context): String {
    val app = context.applicationContext ?: context
    val logs = File(app.filesDir, "logs")
    val out = ArrayList<String>()
    out += "CarUp diagnostic report"
    snapshotLine(out, "Time") { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", java.util.Locale.US).format(java.util.Date()) }
    snapshotLine(out, "App") {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        "${app.packageName} ${info.versionName} (${info.versionCode})"
    }
    snapshotLine(out, "Android") { "${Build.VERSION.RELEASE} ${RealApi.describe()}" }
    snapshotLine(out, "Device") { "${Build.MANUFACTURER} ${Build.MODEL} ${boardAndAbiSummary()}" }
    snapshotLine(out, "Memory") { com.evvelin.xcertplay.compat.LowMemoryGate.summary(app as? android.content.ContextWrapper ?: android.content.ContextWrapper(app)) }
    snapshotLine(out, "Wi-Fi") { wifiSummary(app.systemService(WifiManager::class.java)) }
    snapshotLine(out, "Audio effects") { audioEffectsSummary() }
    snapshotLine(out, "Battery optimisation ignored") { batteryOptimizationSummary(app) }
    snapshotLine(out, "Kernel") { readProcFirstLine("/proc/version") ?: "unavailable" }
    out += DiagnosticRedactor.reportHealthLine()

    val crashes = logs.listFiles { f -> f.isFile && f.name.startsWith("crash-") }
        ?.sortedByDescending { it.name }.orEmpty()
    out += ""
    out += "--- crashes (${crashes.size} recorded, newest ${minOf(crashes.size, reportCrashes)} shown) ---"
    for (crash in crashes.take(reportCrashes)) {
        out += "# ${crash.name}"
        out += runCatching { crash.readText().take(16_000).lines() }.getOrElse { listOf("unreadable: ${it.javaClass.simpleName}") }
    }

    // The recorder's lines are already redacted; the dump of the system buffers is only
    // available where the app may read logcat.
    for (name in listOf("logcat-previous.log", "logcat.log")) {
        val file = File(logs, name)
        if (!file.isFile) continue
        out += ""
        out += "--- $name (condensed) ---"
        out += condense(runCatching { file.readLines() }.getOrElse { emptyList() }, 3_000)
    }
    out += ""
    out += "--- logcat main/system/crash (condensed) ---"
    out += runCatching { condense(appLogcatRead("main", "system", "crash"), 3_000) }
        .getOrElse { listOf("unavailable: ${it.javaClass.simpleName}") }

    val secrets = ArrayList<String?>()
    val airplay = app.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE)
    secrets += airplay.getString("manual_hotspot_ssid", null)
    secrets += airplay.getString("manual_hotspot_passphrase", null)
    val diplay = app.getSharedPreferences("diplay", Context.MODE_PRIVATE)
    secrets += diplay.getString("phone_name", null)
    secrets += diplay.getString("phone_address", null)
    return DiagnosticRedactor.scrubReport(out.joinToString("\n"), secrets, false)
}
