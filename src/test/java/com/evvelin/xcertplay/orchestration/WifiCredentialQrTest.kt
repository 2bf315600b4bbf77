/*
 * Checks the Wi-Fi QR payload format and the fingerprint used to describe credentials without
 * showing them.
 */
package com.evvelin.xcertplay.orchestration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WifiCredentialQrTest {
    @Test
    fun payloadEscapesFieldsAndOmitsPasswordWhenOpen() {
        // Backslash, semicolon, comma, colon and double quote each get a leading backslash in both
        // SSID and password, and the payload ends with ";;".
        assertEquals(
            "WIFI:T:WPA;S:Car\\;Wi\\:Fi;P:pa\\\\ss\\,\\\"x;;",
            WifiCredentialQr.payload("Car;Wi:Fi", "pa\\ss,\"x", WifiCredentialQr.Security.WPA),
        )
        // With NOPASS the P field is left out even when a password is passed.
        assertEquals("WIFI:T:nopass;S:Open;;", WifiCredentialQr.payload("Open", "secret", WifiCredentialQr.Security.NOPASS))
    }

    @Test
    fun fingerprintShowsLengthsAndAShortHashOnly() {
        val fp = WifiCredentialQr.fingerprint("ab", "c")
        // The fingerprint shows only the two lengths and four hex digits, never the text itself.
        assertTrue(fp, Regex("ssidLen=2 passLen=1 fp=[0-9a-f]{4}").matches(fp))
        // The same inputs give the same fingerprint, so two outputs can be compared.
        assertEquals(fp, WifiCredentialQr.fingerprint("ab", "c"))
        // The separator keeps moved characters apart.
        assertNotEquals(fp.substringAfter("fp="), WifiCredentialQr.fingerprint("a", "bc").substringAfter("fp="))
    }
}
