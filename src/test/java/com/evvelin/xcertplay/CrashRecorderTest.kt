/*
 * Writes a crash record for the current thread and an IllegalStateException into the app's logs
 * directory. It then checks the file's location, its crash-*.txt name, and that its text holds the
 * exception type with its message.
 */
package com.evvelin.xcertplay

import android.app.Application
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CrashRecorderTest {
    @Test
    fun crashIsWrittenWhereTheDiagnosticsExportLooks() {
        val logs = File(RuntimeEnvironment.getApplication().filesDir, "logs")
        val file = CrashRecorder.write(logs, Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(file.name, file.parentFile == logs && file.name.startsWith("crash-") && file.name.endsWith(".txt"))
        assertTrue(file.readText().contains("IllegalStateException: boom"))
    }
}
