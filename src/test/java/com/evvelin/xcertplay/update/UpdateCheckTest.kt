/*
 * Covers the parts of the update check: the base-URL rule, joining a base with a file name, and
 * fetching text from the loopback UpdateServer, including a 404 and a refused connection.
 */
package com.evvelin.xcertplay.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException

/** The pieces of the update check (DiPlayActivityExternalSyntheticLambda239 id 0) against the loopback server. */
class UpdateCheckTest {
    @Test
    fun baseUrlRule() {
        // Accepted: http or https in any letter case, followed by a host.
        listOf("http://127.0.0.1:8080/updates", "https://example.com/", "HTTP://h").forEach {
            assertTrue(it, UpdateChecker.looksLikeBaseUrl(it))
        }
        // Refused: an empty string, no scheme, another scheme, no host, a query, a fragment, a
        // leading space and a space in the host.
        listOf("", "example.com/updates", "ftp://h/x", "http://", "http://h/x?y=1", "http://h/#a", " http://h/", "http://h x/").forEach {
            assertFalse(it, UpdateChecker.looksLikeBaseUrl(it))
        }
        // A slash goes between base and name only when the base does not already end with one.
        assertEquals("http://h/u/manifest.json", UpdateManifest.resolve("http://h/u", "manifest.json"))
        assertEquals("http://h/u/a.apk", UpdateManifest.resolve("http://h/u/", "a.apk"))
    }

    @Test
    fun fetchesAndReadsTheManifestOrFails() {
        // use closes the server at the end of the block, and the last check relies on that.
        UpdateServer().use { server ->
            val apk = UpdateServer.apk()
            server.files["manifest.json"] = UpdateServer.manifest(7, apk).toByteArray()
            // Fetch, then parse: the manifest built for version 7 names carup-7.apk, with the
            // APK's size and the default notes.
            val manifest = UpdateManifest.parse(UpdateChecker.fetchText(UpdateManifest.resolve(server.url, "manifest.json")))
            assertEquals(7, manifest.versionCode)
            assertEquals("carup-7.apk", manifest.apk)
            assertEquals(apk.size.toLong(), manifest.size)
            assertEquals("Faster start", manifest.notes)
            try {
                UpdateChecker.fetchText(UpdateManifest.resolve(server.url, "missing.json"))
                fail()
            } catch (e: IOException) {
                // A 404 status becomes an IOException whose message is "HTTP " followed by the
                // code.
                assertEquals("HTTP 404", e.message)
            }
        }
        // The server is down now.
        try {
            // No server is expected to listen on port 1 of loopback, so any IOException passes.
            UpdateChecker.fetchText("http://127.0.0.1:1/updates/manifest.json")
            fail()
        } catch (e: IOException) {
        }
    }
}
