/*
 * Encodes a string's UTF-8 bytes as unspaced lowercase hex, giving "-" for null or empty input.
 */
package com.evvelin.xcertplay.network

object HotspotRootTool {

    private val ALLOWED_OWNERS = listOf("root", "com.android.shell", "android")

    /** UTF-8 字节的十六进制编码（无空白）；null 或空串返回 "-"。 */
    internal fun hex(text: String?): String {
        if (text == null) return "-"
        return text.toByteArray().joinToString("") { "%02x".format(it) }.ifEmpty { "-" }
    }
}
