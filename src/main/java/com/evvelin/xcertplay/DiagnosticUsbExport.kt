package com.evvelin.xcertplay

import android.content.Context
import android.os.Build
import android.os.Environment
import com.evvelin.xcertplay.compat.RealApi
import java.io.File
import java.io.IOException

/**
 * Writes a diagnostic report to the first storage volume that accepts it.
 *
 * Each usable volume's `RenbeDor/` folder is tried in turn; on error the next
 * one is tried. App-private storage is the last resort. Only if every candidate
 * fails is [NoWritableStorage] thrown.
 */
object DiagnosticUsbExport {

    data class Result(
        /** Absolute path of the written file. */
        val path: String,
        /** Absolute path of the folder the file was written into. */
        val volumeLabel: String,
        /** What we believe this volume is. */
        val kind: Kind,
    )

    /** Best-effort classification of a candidate volume. */
    enum class Kind {
        /** Reported removable by Environment, or the path looks like SD/USB. */
        REMOVABLE,
        /** Shared internal volume — usually NOT the flash drive. */
        SHARED_INTERNAL,
        /** App-private folder — reachable with no permission, NOT user-readable. Last resort. */
        APP_PRIVATE,
    }

    /**
     * Thrown only when every candidate write failed. Carries every path that
     * was tried together with the error it gave.
     */
    class NoWritableStorage(val tried: ArrayList<String>) : IOException(
        "no writable storage: ${tried.joinToString("; ")}",
    )

    /**
     * Try each candidate volume's `RenbeDor/` folder in order and return the
     * first that accepts the write. Throws [NoWritableStorage] only if all fail.
     */
    @Throws(NoWritableStorage::class)
    fun write(context: Context, fileName: String, report: String): Result {
        val sdk = RealApi.SDK_INT

        // Public external volumes of the app.
        val publicVols: List<File> = if (sdk >= Build.VERSION_CODES.KITKAT) {
            // Unmounted volumes show up as null entries and are dropped.
            context.getExternalFilesDirs(null)?.filterNotNull() ?: emptyList()
        } else {
            @Suppress("DEPRECATION")
            listOf(File(Environment.getExternalStorageDirectory(), "Android/data/${context.packageName}/files"))
        }
        /**
         * A throw here just means no volume can match as primary.
         */
        val primaryDir =
            try { context.getExternalFilesDir(null) } catch (_: Throwable) { null }

        val candidates = ArrayList<Candidate>(publicVols.size)
        for (vol in publicVols) {
            val dir = File(vol, "RenbeDor")
            // A volume is the primary one if its path matches getExternalFilesDir(),
            // or if it is the only volume.
            val isPrimary = (primaryDir != null && vol.absolutePath == primaryDir.absolutePath) ||
                publicVols.size == 1
            val removable: Boolean? = if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Environment.isExternalStorageRemovable(vol)
                } catch (_: Throwable) {
                    null
                }
            } else {
                null
            }
            // Falls back to the no-argument check, which only describes the primary volume, so it
            // is used only in the isPrimary branch below.
            val shared =
                try {
                    @Suppress("DEPRECATION")
                    Environment.isExternalStorageRemovable()
                } catch (_: Throwable) {
                    false
                }
            val kind = when {
                // Use the per-volume signal when it is available.
                sdk >= Build.VERSION_CODES.LOLLIPOP && removable != null ->
                    if (removable) Kind.REMOVABLE else Kind.SHARED_INTERNAL
                // Otherwise classify by the volume path itself.
                removablePath.containsMatchIn(vol.absolutePath) -> Kind.REMOVABLE
                // Without a per-volume signal or a path hint, the primary volume takes the
                // removability of primary storage; other volumes are assumed removable.
                isPrimary ->
                    if (shared) Kind.REMOVABLE else Kind.SHARED_INTERNAL
                else -> Kind.REMOVABLE
            }
            candidates.add(Candidate(dir, kind))
        }
        // App-private is the last resort: always writable, but not visible
        // to a file manager.
        candidates.add(Candidate(File(context.filesDir, "RenbeDor"), Kind.APP_PRIVATE))

        // Removable volumes first, then shared-internal, then app-private.
        val ordered = candidates.sortedWith(compareBy { it.kind.ordinal })
            .distinctBy { it.dir.absolutePath }

        val tried = ArrayList<String>()
        /**
         * The sort is stable, so volumes of one kind keep the order getExternalFilesDirs gave.
         * distinctBy keeps each path at its first, highest-priority position.
         */
        for (c in ordered) {
            try {
                // mkdirs() returns false when the folder already exists, so it is only called for
                // a missing folder; any other false result means the volume rejected the write.
                if (!c.dir.isDirectory) {
                    if (!c.dir.mkdirs()) throw IOException("cannot create folder")
                }
                val f = File(c.dir, fileName)
                f.writeText(report)
                // writeText can silently produce nothing on some volumes. A zero length only
                // counts as failure when there was text to write, because an empty report
                // legitimately gives an empty file.
                if (f.length() <= 0L && report.isNotEmpty()) {
                    throw IOException("file is empty after writing")
                }
                return Result(f.absolutePath, c.dir.absolutePath, c.kind)
            } catch (e: Exception) {
                tried.add("${c.dir.absolutePath}: ${e.javaClass.simpleName}${if (e.message != null) " ${e.message}" else ""}")
            }
        }
        /**
         * Always holds at least the app-private entry.
         */
        throw NoWritableStorage(tried)
    }

    data class Candidate(val dir: File, val kind: Kind)

    // Path hints that mark a volume as removable (USB, SD cards, volume UUIDs).
    val removablePath = Regex(
        "(?i)/(?:usb|udisk|usbdisk|usbotg|otg|extsd|ext_sd|external_sd|sdcard1|sdcard2|" +
            "extsdcard|external_storage|media_rw|[0-9a-f]{4}-[0-9a-f]{4})(?:[/_-]|\\d|$)",
    )
}
