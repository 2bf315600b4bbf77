package com.evvelin.xcertplay.transport

import android.util.Base64
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.Closeable
import java.io.StringReader
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lockdown's message framing over a byte stream: each message is a 32-bit big-endian length
 * followed by that many bytes of an XML property list. [request] writes one dictionary and reads
 * the reply. [detach] hands the stream on (for TLS) without closing it; [close] closes the stream
 * unless it was detached.
 */
class LockdownPlistChannel(private val stream: BlockingDuplexByteStream) : Closeable {
    private val detached = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    /** Sends [message] and waits at most [timeoutMillis] for the whole reply dictionary. */
    fun request(message: LockdownPlistValue.Dictionary, timeoutMillis: Long): LockdownPlistValue.Dictionary {
        check(!detached.get() && !closed.get()) { "Lockdown channel is no longer usable" }
        val deadlineNanos = System.nanoTime() + timeoutMillis.coerceAtLeast(1L) * 1_000_000L
        stream.send(frame(message))
        val header = readExactly(4, deadlineNanos)
        val length = ((header[0].toInt() and 0xFF) shl 24) or ((header[1].toInt() and 0xFF) shl 16) or
            ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
        // A negative (over 2 GiB) or oversized length means the stream is not lockdown framing.
        if (length <= 0 || length > MAX_MESSAGE_BYTES) {
            throw IphoneUsbException.Protocol("Lockdown reply has an invalid length $length")
        }
        val body = readExactly(length, deadlineNanos)
        return decode(body)
    }

    /** Gives up the stream without closing it; this channel can no longer be used. */
    fun detach(): BlockingDuplexByteStream {
        check(!closed.get()) { "Lockdown channel is closed" }
        detached.set(true)
        return stream
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        if (!detached.get()) stream.close()
    }

    private fun readExactly(count: Int, deadlineNanos: Long): ByteArray {
        val out = ByteArray(count)
        var filled = 0
        while (filled < count) {
            val remainingMillis = (deadlineNanos - System.nanoTime() + 999_999L) / 1_000_000L
            if (remainingMillis <= 0L) throw IphoneUsbException.Protocol("Timed out waiting for a lockdown reply", 3)
            // null is a timeout of this wait; an empty read is the end of the stream.
            val chunk = stream.recv(count - filled, remainingMillis) ?: continue
            if (chunk.isEmpty()) throw IphoneUsbException.Protocol("Lockdown connection closed", 0)
            chunk.copyInto(out, filled)
            filled += chunk.size
        }
        return out
    }

    companion object {
        private const val MAX_MESSAGE_BYTES = 4 * 1024 * 1024

        /** The length-prefixed wire form of [message]. */
        @JvmStatic
        fun frame(message: LockdownPlistValue.Dictionary): ByteArray {
            val body = encode(message)
            val out = ByteArray(4 + body.size)
            for (index in 0 until 4) out[index] = (body.size ushr (24 - 8 * index)).toByte()
            body.copyInto(out, 4)
            return out
        }

        /** An XML property list holding [value] (UTF-8). */
        @JvmStatic
        fun encode(value: LockdownPlistValue): ByteArray {
            val xml = StringBuilder()
            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            xml.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n")
            xml.append("<plist version=\"1.0\">\n")
            appendValue(xml, value, 0)
            xml.append("</plist>\n")
            return xml.toString().toByteArray(Charsets.UTF_8)
        }

        private fun appendValue(xml: StringBuilder, value: LockdownPlistValue, depth: Int) {
            val indent = "\t".repeat(depth)
            when (value) {
                is LockdownPlistValue.Dictionary -> {
                    xml.append(indent).append("<dict>\n")
                    for ((key, entry) in value.entries) {
                        xml.append(indent).append('\t').append("<key>").append(escape(key)).append("</key>\n")
                        appendValue(xml, entry, depth + 1)
                    }
                    xml.append(indent).append("</dict>\n")
                }
                is LockdownPlistValue.Text ->
                    xml.append(indent).append("<string>").append(escape(value.value)).append("</string>\n")
                is LockdownPlistValue.Integer ->
                    xml.append(indent).append("<integer>").append(value.value).append("</integer>\n")
                is LockdownPlistValue.Boolean ->
                    xml.append(indent).append(if (value.value) "<true/>" else "<false/>").append('\n')
                is LockdownPlistValue.Data ->
                    xml.append(indent).append("<data>")
                        .append(Base64.encodeToString(value.value, Base64.NO_WRAP)).append("</data>\n")
                else -> throw IllegalArgumentException("Unsupported plist value ${value.javaClass.simpleName}")
            }
        }

        private fun escape(text: String): String {
            val out = StringBuilder(text.length)
            for (ch in text) {
                when (ch) {
                    '&' -> out.append("&amp;")
                    '<' -> out.append("&lt;")
                    '>' -> out.append("&gt;")
                    else -> out.append(ch)
                }
            }
            return out.toString()
        }

        /**
         * Reads an XML property list whose top value is a dictionary. Values of kinds that
         * LockdownPlistValue has no variant for (array, real, date) are left out with their key.
         */
        @JvmStatic
        fun decode(body: ByteArray): LockdownPlistValue.Dictionary {
            // Replies may end with a NUL terminator.
            val text = String(body, Charsets.UTF_8).trimEnd('\u0000', '\n', '\r', ' ', '\t')
            if (text.startsWith("bplist")) {
                throw IphoneUsbException.Protocol("Binary lockdown replies are not supported")
            }
            val parser = Xml.newPullParser()
            parser.setInput(StringReader(text))
            try {
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.eventType == XmlPullParser.START_TAG && parser.name != "plist") {
                        val value = readValue(parser)
                        return value as? LockdownPlistValue.Dictionary
                            ?: throw IphoneUsbException.Protocol("Lockdown reply is not a dictionary")
                    }
                }
            } catch (error: org.xmlpull.v1.XmlPullParserException) {
                throw IphoneUsbException.Protocol("Lockdown reply is not a property list", error)
            } catch (error: IllegalArgumentException) {
                throw IphoneUsbException.Protocol("Lockdown reply is not a property list", error)
            }
            throw IphoneUsbException.Protocol("Lockdown reply holds no value")
        }

        /** Reads the element the parser stands on (a START_TAG); null for unsupported kinds. */
        private fun readValue(parser: XmlPullParser): LockdownPlistValue? =
            when (parser.name) {
                "dict" -> {
                    val entries = LinkedHashMap<String, LockdownPlistValue>()
                    var key: String? = null
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        if (parser.name == "key") {
                            key = parser.nextText()
                        } else {
                            val entryKey = key ?: throw IllegalArgumentException("dict value without key")
                            readValue(parser)?.let { entries[entryKey] = it }
                            key = null
                        }
                    }
                    LockdownPlistValue.Dictionary(entries)
                }
                "string" -> LockdownPlistValue.Text(parser.nextText())
                "integer" -> LockdownPlistValue.Integer(parser.nextText().trim().toLong())
                "true" -> LockdownPlistValue.Boolean(true).also { parser.nextTag() }
                "false" -> LockdownPlistValue.Boolean(false).also { parser.nextTag() }
                "data" -> LockdownPlistValue.Data(
                    Base64.decode(parser.nextText().filterNot { it.isWhitespace() }, Base64.DEFAULT),
                )
                else -> {
                    skip(parser)
                    null
                }
            }

        /** Skips the current element with everything inside it. */
        private fun skip(parser: XmlPullParser) {
            var depth = 1
            while (depth > 0) {
                when (parser.next()) {
                    XmlPullParser.START_TAG -> depth++
                    XmlPullParser.END_TAG -> depth--
                    XmlPullParser.END_DOCUMENT -> throw IllegalArgumentException("Truncated plist")
                }
            }
        }
    }
}
