/*
 * Checks that MiniJson.Parser reads numbers, escapes, arrays and literals, and that a syntax error
 * names the offset where it was found.
 */
package com.evvelin.xcertplay.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class MiniJsonParserTest {
    @Test
    fun readsAManifestAndReportsTheOffsetOfAnError() {
        val value = MiniJson.Parser(
            """{"versionCode": 42, "versionName": "1.2\u0033", "size": 1.5e3, "notes": ["a", null, true]}""",
        ).readValue() as Map<*, *>
        // Integers come back as Long and exponent forms as Double, so 1.5e3 becomes 1500.0.
        assertEquals(42L, value["versionCode"])
        assertEquals("1.23", value["versionName"])
        assertEquals(1500.0, value["size"])
        assertEquals(listOf("a", null, true), value["notes"])
        try {
            // Offset 5 is the "1": the key fills 1..3 and a space is at 4, so a colon was expected
            // there.
            MiniJson.Parser("{\"a\" 1}").readValue()
            fail()
        } catch (e: UpdateManifest.MalformedException) {
            assertTrue(e.message, e.message!!.contains("expected ':' (at offset 5)"))
        }
    }
}
