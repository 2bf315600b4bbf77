package com.evvelin.xcertplay.usbbt

/**
 * One stored link key: the 16 key bytes and the HCI key type, kept in preferences as
 * "<32 hex digits>:<type>" (UsbBtHost writes it on a Link Key Notification).
 */
class LinkKeyRecord(val buffer: ByteArray, val type: Int) {
    companion object {
        /** The record in [text], or null when [text] is null or not in that form. */
        @JvmStatic
        fun decode(text: String?): LinkKeyRecord? {
            if (text == null) return null
            val hex = text.substringBefore(':', "")
            val type = text.substringAfter(':', "").toIntOrNull() ?: return null
            if (hex.length != 32 || hex.any { Character.digit(it, 16) < 0 }) return null
            return LinkKeyRecord(ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }, type)
        }
    }
}
