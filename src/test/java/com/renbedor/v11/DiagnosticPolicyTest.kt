/*
 * Checks the privacy rules of diagnostics: only code-like tokens survive, listed secrets are
 * masked, recording stops at fixed limits, and unknown categories collapse to other.
 */
package com.renbedor.v11

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticPolicyTest {
    @Test
    fun keepsOnlyCodesMasksSecretsAndStopsAtTheLimits() {
        assertEquals("MANUAL", DiagnosticPolicy.token(HotspotSettingsPolicy.Panel.MANUAL))
        assertEquals("WL-37-NOSURFACE", DiagnosticPolicy.token("WL-37-NOSURFACE"))
        assertEquals("iPhone15,2", DiagnosticPolicy.token("iPhone15,2"))
        // Free text with spaces or punctuation, empty strings, non-strings and null all yield
        // null.
        assertNull(DiagnosticPolicy.token("Jane's iPhone"))
        assertNull(DiagnosticPolicy.token(""))
        assertNull(DiagnosticPolicy.token(42))
        assertNull(DiagnosticPolicy.token(null))

        // Matching ignores case; the short entry ab is left as it is and the null entry is
        // skipped.
        assertEquals("ssid=*** pass=*** ab",
            DiagnosticPolicy.scrub("ssid=MyCar pass=MYCAR-secret ab", listOf("mycar", "MyCar-Secret", "ab", null)))

        // Either argument alone reaching its limit stops: 600000 for the first, 20 × 1024 × 1024
        // for the second.
        assertFalse(DiagnosticPolicy.shouldStop(599999, 1024))
        assertTrue(DiagnosticPolicy.shouldStop(600000, 0))
        assertTrue(DiagnosticPolicy.shouldStop(1000, 20L * 1024 * 1024))

        assertEquals("black_screen", DiagnosticPolicy.category("black_screen"))
        assertEquals("other", DiagnosticPolicy.category("anything"))
        assertEquals("other", DiagnosticPolicy.category(null))
    }
}
