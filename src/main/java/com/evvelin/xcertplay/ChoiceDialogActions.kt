/*
 * Maps classId to one parameterless action, so one class can serve as any of several callbacks or
 * probes. invoke returns Unit for side-effect actions, and a String, Long, Map or callback object
 * for the others. Ids 9 to 21 read Build fields, /proc files, network interfaces, logcat and
 * system properties, and turn them into short report strings. Some ids chain: 4 builds a callback
 * that holds an instance with id 6, and 22 to 24 change the Bluetooth session, then pass an
 * instance with id 25 to 27 to ExternalBluetoothSettingsPage.onMain.
 */
package com.evvelin.xcertplay

import android.os.Build
import android.os.SystemClock
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.orchestration.ClockSkew
import com.evvelin.xcertplay.usbbt.UsbBtSession

/** Small actions and diagnostic probes, selected by [classId]. */
class ChoiceDialogActions(private val classId: Int) : () -> Any {
    /**
     * The declared result is Any, so callers cast it to what their id returns. Id 0 does nothing.
     */
    override fun invoke(): Any {
        return when (classId) {
            0 -> Unit
            1 -> {
                CarPlayBackgroundSession
                Unit
            }
            2 -> {
                // Clear the stopping flag and run the queued waiters outside the lock.
                val waiters =
                    synchronized(CarPlayBackgroundSession) {
                        // Copying and clearing the list under the lock means each waiter queued at
                        // this moment is taken once. Running the waiters after the lock is
                        // released lets a waiter take the same lock without deadlocking.
                        CarPlayBackgroundSession.stopping = false
                        val stopWaiters = CarPlayBackgroundSession.stopWaiters
                        stopWaiters.toList().also { stopWaiters.clear() }
                    }
                waiters.forEach { it() }
                Unit
            }
            3 -> {
                CarPlayHostActivity.streamCanvas
                Unit
            }
            // The middle callback is this class with id 6, so that slot posts the lambda built
            // with (3, false).
            4 -> CarPlayMediaCallback(
                MediaKeyCallback(0),
                ChoiceDialogActions(6),
                MediaKeyCallback(2),
            )
            5 -> run {
                CarPlayMediaKeys.mainHandler.post(`CarPlayVideo$$ExternalSyntheticLambda1`(2, false))
                Unit
            }
            6 -> run {
                CarPlayMediaKeys.mainHandler.post(`CarPlayVideo$$ExternalSyntheticLambda1`(3, false))
                Unit
            }
            // Flips the flag. The assignment makes the result Unit.
            7 -> run { CarPlayVideo.playing = !CarPlayVideo.playing }
            8 -> SystemClock.elapsedRealtime()
            // Shows RealApi.SDK_INT next to the raw Build.VERSION.SDK_INT, so a mismatch between
            // the two is visible in the report.
            9 -> "${Build.VERSION.RELEASE} API ${RealApi.SDK_INT} (claimed ${Build.VERSION.SDK_INT}) " +
                "incremental=${Build.VERSION.INCREMENTAL}"
            10 -> run {
                val interfaces =
                    java.util.Collections
                        .list(java.net.NetworkInterface.getNetworkInterfaces())
                interfaces
                    .sortedWith(compareBy { it.name })
                    .joinToString("; ") { iface ->
                        val addrs =
                            java.util.Collections
                                .list(iface.inetAddresses)
                                .mapNotNull { it.hostAddress }
                        "${iface.name}(${addrs.joinToString(",")})"
                    }
            }
            // Complete ARP entries (flags 0x2), counted per device.
            11 -> {
                // The header line is dropped. Fields are IP, HW type, Flags, HW address, Mask and
                // Device, so it[2] is the flags and it[5] the device. Short lines fail the size
                // check. The result looks like {wlan0=3}; a failed read gives an empty map.
                runCatching {
                    java.io.File("/proc/net/arp").readLines().drop(1).map {
                        it.trim().split(kotlin.text.Regex("\\s+"))
                    }.filter { it.size >= 6 && it[2] == "0x2" }
                        .groupingBy { it[5] }
                        .eachCount()
                }.getOrDefault(emptyMap())
            }
            12 -> "${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}) " +
                "board=${Build.BOARD} hardware=${Build.HARDWARE}"
            13 -> "${Build.DISPLAY} type=${Build.TYPE} tags=${Build.TAGS}"
            // A null first line is reported as "unavailable".
            14 -> run { readProcFirstLine("/proc/version") ?: "unavailable" }
            15 -> run {
                // The first whitespace-separated field of /proc/uptime is the number of seconds
                // since boot, so "12345.67 54321.00" gives seconds=12345.67.
                val uptimeSeconds = readProcFirstLine("/proc/uptime")
                    ?.split(kotlin.text.Regex("\\s+"))?.firstOrNull() ?: "unavailable"
                val bootId = readProcFirstLine("/proc/sys/kernel/random/boot_id")
                    ?: "unavailable"
                "seconds=$uptimeSeconds boot_id=$bootId elapsedRealtimeMs=${SystemClock.elapsedRealtime()}"
            }
            16 -> run {
                val wallMs = System.currentTimeMillis()
                // A wall clock outside 2015-01-01 .. 2038-01-01 (UTC) is treated as skewed.
                val assessment =
                    if (wallMs >= 1420070400000L && wallMs <= 2145916800000L) {
                        ClockSkew.Assessment("", false, false)
                    } else {
                        ClockSkew.Assessment(
                            "head-unit wall clock looks wrong (wallMs=$wallMs); " +
                                "timeouts use elapsedRealtime; cert date checks tolerated",
                            true,
                            true,
                        )
                    }
                val note = assessment.note
                "wallMs=$wallMs skewed=${assessment.skewed}${if (note.isNotEmpty()) " note=$note" else ""}"
            }
            17 -> run {
                // 0x15B3 is port 5555 (adb over TCP).
                val listening = runCatching {
                    java.io.File("/proc/net/tcp").readLines().drop(1)
                        .any {
                            // Rows split on whitespace. Field 1 is the local address written as
                            // hex IP:PORT, so any row whose port suffix matches counts. An
                            // unreadable file counts as false.
                            val f = it.trim().split(
                                kotlin.text.Regex("\\s+")
                            )
                            f.size > 3 && f[1].endsWith(":15B3")
                        }
                }.getOrDefault(false)
                if (listening) {
                    "port 5555 LISTEN — same-LAN control risk"
                } else {
                    "port 5555 not listening (or unreadable)"
                }
            }
            18 -> run {
                val rt = Runtime.getRuntime()
                val usedKib = (rt.totalMemory() - rt.freeMemory()) / 1024
                val maxKib = rt.maxMemory() / 1024
                "javaUsedKiB=$usedKib javaMaxKiB=$maxKib low=${usedKib * 10 > maxKib * 8}"
            }
            19 -> run {
                val kmsg = java.io.File("/proc/last_kmsg")
                when {
                    !kmsg.exists() -> "absent (no prior kernel oops buffer on this build)"
                    !kmsg.canRead() -> "present but unreadable without elevated privileges"
                    else -> {
                        // The whole file is read only to get its size. A read error maps to -1,
                        // which is reported as "read failed".
                        val size = runCatching { kmsg.readBytes().size }.getOrDefault(-1)
                        if (size < 0) "read failed" else "readable bytes=$size (tail included in report when non-empty)"
                    }
                }
            }
            20 -> run {
                val sampleLines =
                    runCatching {
                        // Dumps the last 40 log lines in brief format and merges stderr into the
                        // same stream. If the process fails to start or read, the list is empty.
                        ProcessBuilder("logcat", "-d", "-v", "brief", "-t", "40")
                            .redirectErrorStream(true)
                            .start()
                            .inputStream
                            .bufferedReader()
                            .readLines()
                    }.getOrElse { emptyList() }
                val levels =
                    sampleLines
                        .mapNotNull { line ->
                            kotlin.text.Regex("^\\s*([VDIWEF])/").find(line)?.groupValues?.get(1)
                        }
                when {
                    levels.isEmpty() -> "could not sample logcat"
                    levels.all { it == "W" || it == "E" || it == "F" } ->
                        "sample looks W/E-only (verbose/info/debug may be dropped by this " +
                            "ROM); Free Auto session logs above are authoritative"
                    else -> "sample includes ${levels.groupingBy { it }.eachCount().entries.joinToString { (level, count) -> "$level=$count" }}"
                }
            }
            21 -> run {
                val vendors =
                    listOf(
                        "MIUI" to "ro.miui.ui.version.name",
                        "MIUI build" to "ro.build.version.incremental",
                        "EMUI" to "ro.build.version.emui",
                        "ColorOS" to "ro.build.version.opporom",
                        "FuntouchOS" to "ro.vivo.os.version",
                    ).mapNotNull { (label, prop) ->
                        // ro.build.version.incremental is near-universal; only report the MIUI build
                        // EXTRA when the MIUI version name itself confirms MIUI.
                        if (label == "MIUI build" && ObjectsCompat.readDebugProperty("ro.miui.ui.version.name").isBlank()) {
                            null
                        } else {
                            ObjectsCompat
                                .readDebugProperty(prop)
                                ?.takeIf { it.isNotBlank() }
                                ?.let { "$label $it" }
                        }
                    }
                vendors.ifEmpty { listOf("stock or unknown") }.joinToString()
            }
            // Toggle host discoverability, then redraw the settings page on the main thread.
            22 -> run { UsbBtSession.setDiscoverable(false); ExternalBluetoothSettingsPage.onMain(ChoiceDialogActions(26)) }
            // Same as id 22 but makes the host discoverable, and then schedules id 27.
            23 -> run { UsbBtSession.setDiscoverable(true); ExternalBluetoothSettingsPage.onMain(ChoiceDialogActions(27)) }
            // Stop the USB BT session, then redraw the settings page on the main thread.
            24 -> run { UsbBtSession.stop(); ExternalBluetoothSettingsPage.onMain(ChoiceDialogActions(25)) }
            // Ids 25 to 28 all just redraw the page. 24, 22 and 23 schedule 25, 26 and 27
            // respectively.
            25 -> run { ExternalBluetoothSettingsPage.redraw() }
            26 -> run { ExternalBluetoothSettingsPage.redraw() }
            27 -> run { ExternalBluetoothSettingsPage.redraw() }
            28 -> run { ExternalBluetoothSettingsPage.redraw() }
            else -> run { QrBitmap.focus(QrBitmap.passwordField?.get()) }
        }
    }
}
