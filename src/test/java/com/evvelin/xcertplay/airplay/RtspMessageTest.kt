/*
 * Feeds parseMessages two complete pipelined RTSP requests and the start of a third. It checks
 * that Content-Length bounds the first body, that header names are looked up in lower case, and
 * that the unfinished bytes come back as rest.
 */
package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertEquals
import org.junit.Test

class RtspMessageTest {
    @Test
    fun splitsPipelinedRequestsAndKeepsAPartialOne() {
        val text = "SETUP rtsp://x RTSP/1.0\r\nContent-Length: 3\r\nCSeq: 1\r\n\r\nabc" +
            "GET /info RTSP/1.0\r\nCSeq: 2\r\n\r\n" + "POST /fp"
        val parsed = RtspMessage.parseMessages(text.toByteArray())
        assertEquals(listOf("SETUP", "GET"), parsed.messages.map { it.method })
        assertEquals("abc", String(parsed.messages[0].body))
        assertEquals("2", parsed.messages[1].headers["cseq"])
        assertEquals("POST /fp", String(parsed.rest))
    }
}
