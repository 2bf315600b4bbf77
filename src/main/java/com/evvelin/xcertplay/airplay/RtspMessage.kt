/*
 * Splits buffered RTSP bytes into parsed requests and serializes replies to them. The caller
 * passes its buffer to parseMessages and gets back every complete request plus the unconsumed
 * tail, which it must prepend to the next read. Replies come from buildResponse, which echoes the
 * request's protocol and CSeq. Oversized headers or bodies raise IOException instead of letting
 * the buffer grow.
 */
package com.evvelin.xcertplay.airplay

import java.io.IOException

internal object RtspMessage {

    private const val MAX_HEADER_BYTES = 65536
    private const val MAX_BODY_BYTES = 16 * 1024 * 1024

    val headerEnd = "\r\n\r\n".toByteArray(Charsets.US_ASCII)

    data class Request(
        val method: String,
        val path: String,
        val protocol: String,
        val headers: HashMap<String, String>,
        val body: ByteArray,
    )

    /**
     * rest starts at the first byte of an incomplete trailing message, or is empty.
     */
    data class Parsed(val messages: ArrayList<Request>, val rest: ByteArray)

    fun parseMessages(data: ByteArray): Parsed {
        val out = ArrayList<Request>()
        var i = 0
        while (i < data.size) {
            val end = indexOf(data, headerEnd, i)
            if (end == null) {
                // With no terminator yet, a partial header already past the cap fails now rather
                // than waiting for more data.
                if (data.size - i > MAX_HEADER_BYTES) {
                    throw IOException("RTSP headers over $MAX_HEADER_BYTES bytes")
                }
                break
            }
            if (end - i > MAX_HEADER_BYTES) {
                throw IOException("RTSP headers over $MAX_HEADER_BYTES bytes")
            }
            val head = String(data, i, end - i, Charsets.US_ASCII).split("\r\n")
            if (head.isEmpty()) { i = end + headerEnd.size; continue }
            // At most three parts; a missing path or protocol gets a default below.
            val request = head[0].split(" ", limit = 3)
            val headers = HashMap<String, String>()
            // Names are lowercased and values trimmed; lines without a colon are dropped, and a
            // repeated name keeps its last value.
            for (line in head.drop(1)) {
                val colon = line.indexOf(':')
                if (colon == -1) continue
                headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
            }
            val bodyStart = end + headerEnd.size
            val lengthText = headers["content-length"]?.trim()
            // An all-digit value too large for a Long counts as oversized; any other unparsable value as 0.
            val contentLength = if (lengthText == null) {
                0L
            } else {
                lengthText.toLongOrNull()
                    ?: if (lengthText.isNotEmpty() && lengthText.all { it in '0'..'9' }) Long.MAX_VALUE else 0L
            }
            if (contentLength > MAX_BODY_BYTES) {
                throw IOException("RTSP Content-Length $lengthText over $MAX_BODY_BYTES bytes")
            }
            // A negative length such as -5 becomes 0, giving an empty body.
            val length = contentLength.coerceAtLeast(0).toInt()
            val bodyEnd = bodyStart + length
            // If the body is not fully buffered (e.g. Content-Length 4 with 2 bytes present), the
            // whole message, headers included, stays in rest.
            if (bodyEnd > data.size) break
            out.add(
                Request(
                    method = request[0],
                    path = request.getOrElse(1) { "" },
                    protocol = request.getOrElse(2) { "RTSP/1.0" },
                    headers = headers,
                    body = data.copyOfRange(bodyStart, bodyEnd),
                )
            )
            i = bodyEnd
        }
        return Parsed(out, data.copyOfRange(i, data.size))
    }

    data class Response(
        val protocol: String? = null,
        val status: Int? = null,
        val statusText: String? = null,
        val headers: Map<String, String> = emptyMap(),
        val body: ByteArray = ByteArray(0),
    )

    fun buildResponse(request: Request, response: Response): ByteArray {
        /**
         * The reason phrase comes from statusText, so a status not listed there, such as 201, is
         * sent with OK.
         */
        val status = response.status ?: 200
        val headers = LinkedHashMap(response.headers)
        /**
         * The request's CSeq replaces any CSeq in the response headers, and Content-Length always
         * matches the body size.
         */
        request.headers["cseq"]?.let { headers["CSeq"] = it }
        headers["Content-Length"] = response.body.size.toString()
        val text = buildString {
            append(request.protocol).append(' ').append(status).append(' ')
                .append(statusText[status] ?: "OK").append("\r\n")
            for ((name, value) in headers) append(name).append(": ").append(value).append("\r\n")
            append("\r\n")
        }.toByteArray(Charsets.US_ASCII)
        return text + response.body
    }

    val statusText = mapOf(
        200 to "OK",
        400 to "Bad Request",
        404 to "Not Found",
        500 to "Internal Server Error",
    )

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int? {
        if (needle.isEmpty()) return from
        val first = needle[0]
        // This is the last start index at which the whole needle fits, so haystack[i + j] stays in
        // bounds.
        val last = haystack.size - needle.size
        var i = from
        while (i <= last) {
            if (haystack[i] == first) {
                var j = 1
                while (j < needle.size && haystack[i + j] == needle[j]) j++
                if (j == needle.size) return i
            }
            i++
        }
        return null
    }
}
