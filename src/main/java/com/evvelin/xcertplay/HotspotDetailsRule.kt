package com.evvelin.xcertplay

import com.evvelin.xcertplay.orchestration.ManualHotspotValidation

/**
 * The check of the car hotspot details typed in the settings: the name takes 1 to 32 UTF-8 bytes,
 * the password is empty (an open hotspot) or 8 to 63 characters, and neither holds a NUL or a line
 * break. Null when both are fine.
 */
fun manualHotspotError(ssid: String, passphrase: String): ManualHotspotValidation.Error? = when {
    ssid.isBlank() -> ManualHotspotValidation.Error.EMPTY_NAME
    ssid.toByteArray(Charsets.UTF_8).size > 32 -> ManualHotspotValidation.Error.LONG_NAME
    (ssid + passphrase).any { it == '\u0000' || it == '\n' || it == '\r' } -> ManualHotspotValidation.Error.INVALID_CHARACTER
    passphrase.isNotEmpty() && passphrase.length !in 8..63 -> ManualHotspotValidation.Error.PASSWORD_LENGTH
    else -> null
}
