package com.evvelin.xcertplay.usbbt

import java.io.ByteArrayOutputStream

/**
 * Builders for the HCI command packets this client sends.
 *
 * Every command is `opcode(2, LE) | param_total_len(1) | params`. Opcodes are
 * `OGF << 10 | OCF` (Core Spec Vol 4, Part E §5.4.1). All multi-byte command
 * parameters are **little-endian**. Returned packets are length-checked.
 */
object HciCommands {
    fun command(opcode: Int, parameters: ByteArray = ByteArray(0)): ByteArray {
        require(opcode in 0 until (1 shl 16)) { "opcode" }
        // The length field is a single byte, so 255 is the largest parameter block it can
        // describe.
        require(parameters.size <= 0xff) { "HCI command parameters are at most 255 bytes" }
        // Low opcode byte first: RESET (0x0C03) with no parameters encodes as 03 0C 00.
        return byteArrayOf(
            (opcode and 0xff).toByte(),
            (opcode ushr 8).toByte(),
            parameters.size.toByte(),
        ) + parameters
    }

    /**
     * Only the low 16 bits are kept. For example, 0x0123 becomes 23 01.
     */
    internal fun le16(value: Int): ByteArray =
        byteArrayOf((value and 0xff).toByte(), (value ushr 8 and 0xff).toByte())

    /**
     * OCF is not masked. A value above 0x3FF would overlap the OGF bits. Example: opcode(0x03,
     * 0x003) = 0x0C03.
     */
    fun opcode(ogf: Int, ocf: Int): Int = (ogf shl 10) or ocf

    /** Longest prefix of [input], cut at code point boundaries, whose UTF-8 form fits in [maxBytes]. */
    fun utf8Prefix(maxBytes: Int, input: String): ByteArray {
        val output = ByteArrayOutputStream()
        var index = 0
        while (index < input.length) {
            val codePoint = input.codePointAt(index)
            val encoded = String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8)
            // Stops at the first code point that does not fit, so a multi-byte sequence is never
            // split. With maxBytes 2, "aé" yields only "a" because é needs two more bytes. A
            // maxBytes of 0 or less yields an empty array.
            if (output.size() + encoded.size > maxBytes) {
                break
            }
            output.write(encoded)
            // Steps past both halves of a surrogate pair, so a supplementary character is encoded
            // once as four bytes.
            index += Character.charCount(codePoint)
        }
        return output.toByteArray()
    }

    // ---- Link control (OGF 0x01) ----
    val CREATE_CONNECTION = opcode(0x01, 0x005)
    val DISCONNECT = opcode(0x01, 0x006)
    val AUTHENTICATION_REQUESTED = opcode(0x01, 0x011)
    val SET_CONNECTION_ENCRYPTION = opcode(0x01, 0x013)
    val ACCEPT_CONNECTION_REQUEST = opcode(0x01, 0x009)
    val REJECT_CONNECTION_REQUEST = opcode(0x01, 0x00a)
    val LINK_KEY_REQUEST_REPLY = opcode(0x01, 0x00b)
    val LINK_KEY_REQUEST_NEGATIVE_REPLY = opcode(0x01, 0x00c)
    val PIN_CODE_REQUEST_NEGATIVE_REPLY = opcode(0x01, 0x00e)
    val REMOTE_NAME_REQUEST = opcode(0x01, 0x019)
    val IO_CAPABILITY_REQUEST_REPLY = opcode(0x01, 0x02b)
    val USER_CONFIRMATION_REQUEST_REPLY = opcode(0x01, 0x02c)
    val USER_CONFIRMATION_REQUEST_NEGATIVE_REPLY = opcode(0x01, 0x02d)
    val USER_PASSKEY_REQUEST_NEGATIVE_REPLY = opcode(0x01, 0x02f)

    // ---- Link policy (OGF 0x02) ----
    val WRITE_DEFAULT_LINK_POLICY_SETTINGS = opcode(0x02, 0x00f)

    // ---- Controller & baseband (OGF 0x03) ----
    val SET_EVENT_MASK = opcode(0x03, 0x001)
    val RESET = opcode(0x03, 0x003)
    val WRITE_LOCAL_NAME = opcode(0x03, 0x013)
    val WRITE_SCAN_ENABLE = opcode(0x03, 0x01a)
    val WRITE_CLASS_OF_DEVICE = opcode(0x03, 0x024)
    val WRITE_INQUIRY_SCAN_TYPE = opcode(0x03, 0x043)
    val WRITE_INQUIRY_MODE = opcode(0x03, 0x045)
    val WRITE_PAGE_SCAN_TYPE = opcode(0x03, 0x047)
    val WRITE_EXTENDED_INQUIRY_RESPONSE = opcode(0x03, 0x052)
    val WRITE_SIMPLE_PAIRING_MODE = opcode(0x03, 0x056)
    val READ_INQUIRY_RESPONSE_TX_POWER = opcode(0x03, 0x058)

    // ---- Informational (OGF 0x04) ----
    val READ_LOCAL_VERSION_INFORMATION = opcode(0x04, 0x001)
    val READ_LOCAL_SUPPORTED_FEATURES = opcode(0x04, 0x003)
    val READ_BUFFER_SIZE = opcode(0x04, 0x005)
    val READ_BD_ADDR = opcode(0x04, 0x009)

    /**
     * disconnect: handle(2 LE) | reason(1). The reason byte is the *remote user
     * terminated* code (0x13).
     */
    fun disconnect(handle: Int): ByteArray =
        command(DISCONNECT, le16(handle and 0x0fff) + byteArrayOf(0x13))

    /**
     * HCI event codes this client enables.
     */
    val EVENT_CODES_ENABLED = listOf(
        0x01, // Inquiry Complete
        0x02, // Inquiry Result
        0x03, // Connection Complete
        0x04, // Connection Request
        0x05, // Disconnection Complete
        0x06, // Authentication Complete
        0x07, // Remote Name Request Complete
        0x08, // Encryption Change
        0x09, // Change Connection Link Key Complete
        0x0a, // Link Key Type Changed
        0x0b, // Read Remote Supported Features Complete
        0x0c, // Read Remote Version Information Complete
        0x10, // Hardware Error
        0x12, // Role Change
        0x14, // Mode Change
        0x15, // Return Link Keys
        0x16, // PIN Code Request
        0x17, // Link Key Request
        0x18, // Link Key Notification
        0x1a, // Data Buffer Overflow
        0x1b, // Max Slots Change
        0x1c, // Read Clock Offset Complete
        0x22, // Inquiry Result with RSSI
        0x23, // Read Remote Extended Features Complete
        0x2f, // Extended Inquiry Result
        0x30, // Encryption Key Refresh Complete
        0x31, // IO Capability Request
        0x32, // IO Capability Response
        0x33, // User Confirmation Request
        0x34, // User Passkey Request
        0x35, // Remote OOB Data Request
        0x36, // Simple Pairing Complete
        0x38, // Link Supervision Timeout Changed
        0x3b, // User Passkey Notification
        0x3d, // Remote Host Supported Features Notification
    )

    /** write_extended_inquiry_response: FEC required (1) plus a NUL-padded 240-byte EIR field. */
    fun writeExtendedInquiryResponse(eir: ByteArray): ByteArray {
        require(eir.size <= 240) { "EIR is at most 240 bytes" }
        return command(
            WRITE_EXTENDED_INQUIRY_RESPONSE,
            byteArrayOf(0x01) + eir.copyOf(240),
        )
    }

}
