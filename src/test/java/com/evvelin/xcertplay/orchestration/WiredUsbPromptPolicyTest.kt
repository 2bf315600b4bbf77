/*
 * Tests when the wired USB permission prompt may be asked again and how long a prompt counts as
 * outstanding. All times are in nanoseconds, with the prompt at s = 1 s.
 */
package com.evvelin.xcertplay.orchestration

import org.junit.Assert.assertEquals
import org.junit.Test

class WiredUsbPromptPolicyTest {
    @Test
    fun reasksOncePerDeviceAfterFourSecondsWithFocusHeldSinceThePrompt() {
        // The key is the name plus vendor and product ids, each as four lowercase hex digits.
        val key = WiredUsbPromptPolicy.deviceKey("iphone", 0x05ac, 0x12a8)
        assertEquals("iphone:05ac:12a8", key)
        // reasked is shared across tests, so the key is removed both before and after.
        WiredUsbPromptPolicy.reasked.remove(key)
        // Focus has been held since 0.5 s, which is before the prompt at 1 s.
        WifiCredentialQr.owner = 7
        WifiCredentialQr.focusedSinceNanos = 500_000_000L
        val s = 1_000_000_000L
        try {
            // Re-asking is refused 3.999 999 999 s after the prompt and allowed at exactly 4 s. At
            // 9 s it is refused, because this device was already re-asked once.
            assertEquals(
                listOf(false, true, false),
                listOf(
                    WiredUsbPromptPolicy.mayReask(key, s, s + 3_999_999_999L),
                    WiredUsbPromptPolicy.mayReask(key, s, s + 4_000_000_000L),
                    WiredUsbPromptPolicy.mayReask(key, s, s + 9_000_000_000L),
                ),
            )
            // A prompt counts as outstanding for less than 120 s: 119.999 999 999 s gives true,
            // and 120 s gives false.
            assertEquals(listOf(true, false), listOf(
                WiredUsbPromptPolicy.promptOutstanding(s, s + 119_999_999_999L),
                WiredUsbPromptPolicy.promptOutstanding(s, s + 120_000_000_000L),
            ))
        } finally {
            WiredUsbPromptPolicy.reasked.remove(key)
            WifiCredentialQr.owner = 0
            WifiCredentialQr.focusedSinceNanos = 0L
        }
    }
}
