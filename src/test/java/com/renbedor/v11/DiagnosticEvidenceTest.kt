/*
 * Checks how diagnostic evidence is judged and bounded. Any one of three signals counts as
 * received video, and an over-long report is cut to its limit, keeping head and tail around an
 * omission marker.
 */
package com.renbedor.v11

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticEvidenceTest {
    @Test
    fun anySignalCountsAsVideoAndLongReportsKeepHeadAndTail() {
        // A single true flag or a positive count is enough; all false and zero is not.
        assertTrue(DiagnosticEvidence.videoReceived(false, false, 1L))
        assertTrue(DiagnosticEvidence.videoReceived(false, true, 0L))
        assertFalse(DiagnosticEvidence.videoReceived(false, false, 0L))

        assertEquals("[Report returned no content]", DiagnosticEvidence.boundedReport(null, 10))
        val report = "H".repeat(1000) + "T".repeat(1000)
        val bounded = DiagnosticEvidence.boundedReport(report, 500)
        assertEquals(500, bounded.length)
        assertTrue(bounded.startsWith("HHH") && bounded.endsWith("TTT"))
        assertTrue(bounded.contains("[Middle omitted"))
        // A surrogate pair at the head's edge is not split.
        val cut = DiagnosticEvidence.boundedReport("a".repeat(213) + "\uD83D\uDE00" + "b".repeat(1000), 500)
        // The head stops before the high surrogate at index 213, so the result is one short of the
        // 500 limit and the line break falls at 213.
        assertEquals(499, cut.length)
        assertEquals('\n', cut[213])
        // A limit too small to hold the marker keeps only the first characters, with no marker.
        assertEquals("abc", DiagnosticEvidence.boundedReport("abcdef", 3))
    }
}
