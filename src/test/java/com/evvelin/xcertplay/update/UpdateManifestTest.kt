/*
 * Checks UpdateManifest.parse on a manifest with its optional fields left out and on a table of
 * broken manifests. Each broken one must fail with a MalformedException that names its own reason.
 */
package com.evvelin.xcertplay.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class UpdateManifestTest {
    /**
     * 64 lowercase hex digits, the sha256 form that parses; the uppercase copy below is refused.
     */
    private val sha = "ab".repeat(32)

    @Test
    fun sizeAndNotesMayBeLeftOut() {
        // The unknown "extra" key is ignored, and a name with an underscore, a hyphen and dots
        // still counts as a plain .apk name.
        val m = UpdateManifest.parse("""{"versionCode": 3, "versionName": "1.3", "apk": "a_b-1.3.apk", "sha256": "$sha", "extra": [1]}""")
        assertEquals(3, m.versionCode)
        // A missing size defaults to 0 and missing notes default to the empty string.
        assertEquals(0L, m.size)
        assertEquals("", m.notes)
    }

    @Test
    fun refusesEachBrokenManifestWithItsReason() {
        // Valid fields except versionCode, spliced into most of the cases below.
        val good = """"versionName": "1", "apk": "a.apk", "sha256": "$sha""""
        // The cases cover a wrong top-level type, text after the object, a missing, zero or
        // fractional versionCode, an empty versionName, a path or wrong extension in apk, an
        // uppercase hash, a negative size and notes that are not a string.
        mapOf(
            "[1]" to "not a JSON object",
            """{"versionCode": 1, $good} x""" to "trailing characters",
            """{$good}""" to "versionCode must be a positive integer",
            """{"versionCode": 0, $good}""" to "versionCode must be a positive integer",
            """{"versionCode": 1.5, $good}""" to "versionCode must be a positive integer",
            """{"versionCode": 1, "versionName": "", "apk": "a.apk", "sha256": "$sha"}""" to "versionName must be a non-empty string",
            """{"versionCode": 1, "versionName": "1", "apk": "../a.apk", "sha256": "$sha"}""" to "apk is not a plain .apk file name",
            """{"versionCode": 1, "versionName": "1", "apk": "a.zip", "sha256": "$sha"}""" to "apk is not a plain .apk file name",
            """{"versionCode": 1, "versionName": "1", "apk": "a.apk", "sha256": "${sha.uppercase()}"}""" to "sha256 is not 64 lowercase hex digits",
            """{"versionCode": 1, $good, "size": -1}""" to "size must be a non-negative integer",
            """{"versionCode": 1, $good, "notes": 5}""" to "notes must be a string",
        ).forEach { (text, reason) ->
            try {
                // fail(text) names a case that parsed when it should not have; a match only needs
                // the reason as a substring of the message.
                UpdateManifest.parse(text)
                fail(text)
            } catch (e: UpdateManifest.MalformedException) {
                assertTrue("$text: ${e.message}", e.message!!.contains(reason))
            }
        }
    }
}
