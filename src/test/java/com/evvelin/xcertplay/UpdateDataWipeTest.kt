/*
 * Calls UpdateDataWipe.wipe directly on a temporary data tree and checks which files survive: the
 * lib entries, code_cache at the root and under files, the multidex preference and the marker are
 * kept. Everything else is deleted, and wipe returns how many files it removed.
 */
package com.evvelin.xcertplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class UpdateDataWipeTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun file(root: File, path: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText("x") }

    @Test
    fun wipeKeepsCodeMultidexAndMarkerOnly() {
        val root = tmp.newFolder("data")
        val marker = file(root, "no_backup/renbedor_data_version")
        val kept = listOf(
            file(root, "lib/libx.so"), file(root, "code_cache/a.dex"),
            file(root, "shared_prefs/multidex.version.xml"), file(root, "files/code_cache/b"), marker,
        )
        val gone = listOf(
            file(root, "shared_prefs/diplay.xml"), file(root, "files/logs/logcat.log"),
            file(root, "databases/x.db"), file(root, "no_backup/other"), file(root, "cache/c"),
        )
        // The count is 5, the deleted files alone; the removed databases directory is not counted.
        assertEquals(gone.size, UpdateDataWipe.wipe(root, marker))
        kept.forEach { assertTrue(it.path, it.exists()) }
        gone.forEach { assertFalse(it.path, it.exists()) }
        // Emptied directories stay; other directories go.
        assertTrue(File(root, "shared_prefs").isDirectory)
        assertTrue(File(root, "files").isDirectory)
        assertFalse(File(root, "databases").exists())
    }
}
