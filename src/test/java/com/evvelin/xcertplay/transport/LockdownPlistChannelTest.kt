/*
 * Tests the lockdown plist channel. A request goes out as one frame with a 4-byte big-endian
 * length before its XML body. The reply comes through a scripted stream that hands out 3 bytes per
 * read, so the channel must gather partial reads. The decoder keeps integers, booleans, base64
 * data and text with entities resolved, and drops unsupported kinds such as an array.
 */
package com.evvelin.xcertplay.transport

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockdownPlistChannelTest {
    /** Answers each request with [reply], handed out 3 bytes per read. */
    private class ScriptedStream(reply: ByteArray) : BlockingDuplexByteStream {
        /**
         * Each frame passed to send is kept in order for checking.
         */
        val sent = ArrayList<ByteArray>()
        private var pending = reply
        override fun send(data: ByteArray) {
            sent += data
        }
        override fun recv(length: Int, timeoutMs: Long): ByteArray? {
            // Each read returns at most 3 bytes, or fewer when the caller asks for less or the
            // reply runs out, and the timeout is ignored. Once everything is handed out, reads
            // return an empty array.
            val take = minOf(3, length, pending.size)
            return pending.copyOf(take).also { pending = pending.copyOfRange(take, pending.size) }
        }
        override fun close() {}
    }

    @Test
    fun requestIsLengthPrefixedAndReplyDecodesWithUnsupportedKindsDropped() {
        val xml = """<?xml version="1.0" encoding="UTF-8"?>
            <plist version="1.0"><dict>
            <key>Port</key><integer>49152</integer>
            <key>Skipped</key><array><string>x</string></array>
            <key>EnableServiceSSL</key><true/>
            <key>Cert</key><data>AQID</data>
            <key>Note</key><string>a &amp; b</string>
            </dict></plist>""".toByteArray()
        // The header is 0, 0 and then the size's two low bytes, which holds because the XML is
        // shorter than 65 536 bytes.
        val reply = byteArrayOf(0, 0, (xml.size shr 8).toByte(), xml.size.toByte()) + xml
        val stream = ScriptedStream(reply)
        val request = LockdownPlistValue.Dictionary(linkedMapOf("Request" to LockdownPlistValue.Text("StartService")))

        val answer = LockdownPlistChannel(stream).request(request, 1000L)

        val frame = stream.sent.single()
        // Only bytes 2 and 3 are read, which is enough for a request this small.
        val bodyLength = ((frame[2].toInt() and 0xFF) shl 8) or (frame[3].toInt() and 0xFF)
        assertEquals(frame.size - 4, bodyLength)
        // Decoding the sent body gives back the request dictionary, so encoding and decoding
        // agree.
        assertEquals(request, LockdownPlistChannel.decode(frame.copyOfRange(4, frame.size)))
        assertEquals(LockdownPlistValue.Integer(49152), answer.entries["Port"])
        assertEquals(LockdownPlistValue.Boolean(true), answer.entries["EnableServiceSSL"])
        // The base64 text AQID decodes to the bytes 1, 2, 3.
        assertArrayEquals(byteArrayOf(1, 2, 3), (answer.entries["Cert"] as LockdownPlistValue.Data).value)
        // The entity &amp; is resolved to "&".
        assertEquals(LockdownPlistValue.Text("a & b"), answer.entries["Note"])
        // The array entry is dropped, so its key is missing from the result.
        assertNull(answer.entries["Skipped"])
    }
}
