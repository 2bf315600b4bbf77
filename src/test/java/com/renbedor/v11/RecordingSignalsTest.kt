/*
 * Feeds log lines to RecordingSignals between begin and a final checkpoint, then checks the
 * counters written into the owner's recording_signals object. Stats windows that started before
 * begin are excluded. Later windows are counted and their worst write time kept. Lines after the
 * final checkpoint are ignored.
 */
package com.renbedor.v11

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecordingSignalsTest {
    @Test
    fun countsOnlyWindowsInsideTheRecordingAndStopsAfterTheFinalCheckpoint() {
        val owner = JSONObject()
        RecordingSignals.begin(owner)
        val now = System.nanoTime()
        // This window started long before begin, so it counts as partial and its 90 is not used.
        RecordingSignals.onLine("audio stats audioType=media windowStartNs=${now - 1_000_000_000_000} maxWriteMs=90")
        // A timestamp prefix does not stop the line being parsed; this is the one regular window
        // counted, and its 12 becomes the maximum.
        RecordingSignals.onLine("12:34:56.789  audio stats audioType=media windowStartNs=${now + 1} maxWriteMs=12")
        // A window marked ended=true counts as an ending window rather than a regular one, so its
        // 40 does not raise the maximum.
        RecordingSignals.onLine("audio stats audioType=media windowStartNs=${now + 2} maxWriteMs=40 ended=true")
        RecordingSignals.onLine("Audio: refilling after the track ran dry audioType=media x=1")
        RecordingSignals.onLine("airplay TEARDOWN types=[101, 102] activeBefore=true")
        RecordingSignals.onLine("Audio: refilling after the track ran dry audioType=media x=2")
        // The comma decimal 0,75 is read as 0.75 for the lowest music gain.
        RecordingSignals.onLine("Audio: car volume keys moved stream 3; CarPlay music gain=0,75 x")
        // The forward gaps of this final window, 5, are reported as skipped navigation sequence
        // numbers.
        RecordingSignals.onLine("Receive: audio type=101 windowStartNs=${now + 3} seqGapEvents=2 seqForwardGaps=5 ended=true")
        RecordingSignals.onLine("picture evidence event=home-page trigger=wireless-recovery")
        // true marks the final checkpoint, after which lines no longer change the counters.
        RecordingSignals.checkpoint(owner, true)
        RecordingSignals.onLine("Audio session fail out type=media code=AU-OUT-STALLED x")

        val r = owner.getJSONObject("recording_signals")
        assertEquals(1, r.getInt("media_partial_windows_excluded"))
        assertEquals(1, r.getInt("media_stat_windows"))
        assertEquals(12L, r.getLong("media_max_write_ms"))
        assertEquals(1, r.getInt("media_ending_stat_windows"))
        assertEquals(2, r.getInt("media_buffer_dry_events"))
        assertEquals(1, r.getInt("media_buffer_dry_during_end"))
        assertEquals(0.75, r.getDouble("music_gain_min"), 0.0)
        assertEquals(5, r.getInt("navigation_sequence_numbers_skipped_in_final_window"))
        assertEquals("wireless-recovery", r.getString("last_home_trigger"))
        assertEquals(0, r.getInt("media_output_stall_events"))
        // The readme quotes the recorded maximum write time; an owner without signals yields an
        // empty readme.
        assertTrue(RecordingSignals.readme(owner).contains("12 毫秒"))
        assertFalse(RecordingSignals.readme(JSONObject()).isNotEmpty())
    }
}
