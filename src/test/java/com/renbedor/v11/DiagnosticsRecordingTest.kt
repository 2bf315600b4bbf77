/*
 * Drives the diagnostics recorder end to end on real activities: starting from the diagnostics
 * screen, finishing into a zip archive, and updating the problem type and description. It also
 * repacks a folder left mid-recording, stops at the size limit, and opens the settings tab named
 * by an intent extra. Diagnostics keeps its state in process-wide fields, so each test resets them
 * first. Work completes asynchronously, so every step is awaited by polling while the main looper
 * is drained.
 */
package com.renbedor.v11

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.carup.car.R
import com.evvelin.xcertplay.DiPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class DiagnosticsRecordingTest {
    @Before
    fun freshRecorder() {
        // The recorder is set up once per process; each test has its own application.
        Diagnostics.initialized = false
        // A leftover recording or busy flag from an earlier test would make the awaits below pass
        // too early or never pass.
        Diagnostics.active = null
        Diagnostics.busy = false
    }

    /**
     * Polls done for up to 30 seconds, draining queued main-thread work between checks, then
     * drains once more so posted follow-ups have run.
     */
    private fun await(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError(what)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; null when none
     * matches.
     */
    private fun find(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun aRecordingTicksFinishesExportsAndTakesAProblemAndDescription() {
        val home = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        Diagnostics.initialize(home)
        val screen = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        val root = screen.window.decorView
        find(root, "Start recording")!!.performClick()
        // The start posts its end (the screen closes, home shows) after it clears busy.
        await("recording") { Diagnostics.active != null && !Diagnostics.busy && screen.isFinishing }
        val folder = Diagnostics.active!!.dir
        // Once the start has finished, the home activity is back on its home page.
        assertEquals("home", home.page)
        assertTrue(File(folder, "report-start.txt").readText().contains("CarUp diagnostic report"))
        assertTrue(File(folder, "events.jsonl").readText().contains("diagnostic_started"))

        // Finishing packs the recording folder into exactly one archive.
        Diagnostics.finish()
        await("archive") { Diagnostics.archives().size == 1 && !Diagnostics.busy }
        val zip = Diagnostics.archives()[0]
        // The archive is named after the recording folder.
        assertEquals(folder.name + ".zip", zip.name)
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() }
        assertTrue(names.toString(), names.containsAll(listOf("summary.json", "events.jsonl", "report-start.txt", "report-end.txt", "README.txt")))

        // The description is scrubbed before it is stored, so the IP address in it must not reach
        // summary.json.
        Diagnostics.update(zip, "audio", "no sound after joining 192.168.43.17")
        await("update") { !Diagnostics.busy }
        val summary = JSONObject(File(folder, "summary.json").readText())
        assertEquals("audio", summary.getString("problem_type"))
        assertEquals("user_finished", summary.getString("stop_reason"))
        assertFalse(summary.getString("description").contains("192.168.43.17"))

        // A recording cut off by the process dying is packed by "retry exports".
        val cut = File(folder.parentFile, "CU-cut")
        cut.mkdirs()
        // A summary still marked recording, with no active recorder behind it, is what a process
        // that died mid-recording leaves.
        File(cut, "summary.json").writeText(JSONObject().put("diagnostic_id", "CU-cut").put("status", "recording").toString())
        Diagnostics.retryExports()
        await("retry") { !Diagnostics.busy }
        assertTrue(Diagnostics.archives().any { it.name == "CU-cut.zip" })
        // Retrying both archives the folder and rewrites its status to interrupted.
        assertEquals("interrupted", JSONObject(File(cut, "summary.json").readText()).getString("status"))
    }

    @Test
    fun aRecordingStopsItselfAtTheSizeLimit() {
        val screen = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        Diagnostics.start(screen)
        await("recording") { Diagnostics.active != null && !Diagnostics.busy }
        val folder = Diagnostics.active!!.dir
        // A single file sized to MAX_RECORDING_BYTES trips the recorder's own limit check, which
        // ends and archives the recording.
        RandomAccessFile(File(folder, "filler.bin"), "rw").use { it.setLength(DiagnosticPolicy.MAX_RECORDING_BYTES) }
        await("stopped") { Diagnostics.active == null && Diagnostics.archives().any { it.name == folder.name + ".zip" } }
        assertEquals("size_limit", JSONObject(File(folder, "summary.json").readText()).getString("stop_reason"))
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land")
    fun theCategoryExtraClicksThatSettingsSection() {
        // The extra carries a string resource id, which is matched against the section titles.
        val title = R.string.settings_appearance_language
        val intent = Intent(RuntimeEnvironment.getApplication(), DiPlayActivity::class.java)
            .putExtra("page", "settings").putExtra("carup.diagnostic.category", title)
        // Home.apply initializes the diagnostics, which consumes the extra and taps that tab.
        val home = Robolectric.buildActivity(DiPlayActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The selected tab must be the section whose title is that string.
        assertEquals(home.settingsSections().indexOfFirst { it.title == home.getString(title) }, home.settingsTab)
        // The extra is removed once used, so it does not act a second time.
        assertFalse(home.intent.hasExtra("carup.diagnostic.category"))
    }
}
