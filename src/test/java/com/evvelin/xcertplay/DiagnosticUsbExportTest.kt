/*
 * Checks the USB export: the text written for a report reads back unchanged from the returned
 * path, the returned volume label path ends in a RenbeDor folder, and the removable-path pattern
 * matches media_rw and usbotg mounts but not the emulated internal storage.
 */
package com.evvelin.xcertplay

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiagnosticUsbExportTest {

    @Test
    fun writesTheReportIntoARenbeDorFolderAndSpotsRemovablePaths() {
        val result = DiagnosticUsbExport.write(RuntimeEnvironment.getApplication(), "report.txt", "hello")
        assertEquals("hello", File(result.path).readText())
        assertEquals("RenbeDor", File(result.volumeLabel).name)

        // containsMatchIn finds the pattern anywhere in the path, so the app-specific tail after
        // the mount does not matter.
        val removable = DiagnosticUsbExport.removablePath
        assertTrue(removable.containsMatchIn("/mnt/media_rw/1A2B-3C4D/Android/data/x/files"))
        assertTrue(removable.containsMatchIn("/storage/usbotg/Android/data/x/files"))
        assertFalse(removable.containsMatchIn("/storage/emulated/0/Android/data/x/files"))
    }
}
