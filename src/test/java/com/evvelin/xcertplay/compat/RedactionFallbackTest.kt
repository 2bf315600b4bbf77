/*
 * Checks the fallback redaction. SafeRegex.maskWholeLine keeps only a leading timestamp and the
 * character count. RedactorHealth turns a pattern that fails to compile into one that never
 * matches, and records the failure in its reason.
 */
package com.evvelin.xcertplay.compat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class RedactionFallbackTest {
    @Test
    fun degradedLinesKeepOnlyTimestampAndLength() {
        // The count of 42 covers the whole input, timestamp included.
        assertEquals(
            "01-23 12:34:56.789 [masked: redaction degraded, 42 chars]",
            SafeRegex.maskWholeLine("01-23 12:34:56.789 ssid=HomeNet pw=secret1"),
        )
        // "ab-cd" is not kept as a timestamp, so only the count remains.
        assertEquals("[masked: redaction degraded, 7 chars]", SafeRegex.maskWholeLine("ab-cd x"))
    }

    @Test
    fun rejectedPatternNeverMatchesAndDegradesTheRedactor() {
        val health = RedactorHealth("T")
        val bad = health.compile("(unclosed")
        assertFalse(bad.containsMatchIn("(unclosed"))
        assertEquals("T: 1 pattern(s) rejected (PatternSyntaxException: (unclosed)", health.reason { null })
        val good = RedactorHealth("U")
        good.compile("a+")
        assertNull(good.reason { null })
    }
}
