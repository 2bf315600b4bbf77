/*
 * Checks that the start parameters' toString leaves out the Wi-Fi passphrase.
 */
package com.evvelin.xcertplay.transport

import org.junit.Assert.assertFalse
import org.junit.Test
import java.net.InetAddress

class CarPlayWirelessStartParametersTest {
    @Test
    fun textLeavesThePassphraseOut() {
        // Only the passphrase value is searched for, so the other fields may still appear in the
        // text.
        val parameters = CarPlayWirelessStartParameters(
            "car", "secret-pass", Iap2WirelessSecurity.WPA_WPA2, 36, 7000,
            listOf(InetAddress.getByName("192.168.43.1")), "id", "key", "1.0",
        )
        assertFalse(parameters.toString().contains("secret-pass"))
    }
}
