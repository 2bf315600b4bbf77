/*
 * Tests matching USB vendor and product ids against a listed set, or against any product of
 * Apple's vendor id.
 */
package com.evvelin.xcertplay.transport

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IphoneUsbMatcherTest {
    @Test
    fun matchesListedIdentitiesOrAnyAppleProduct() {
        // 0x05ac is Apple's USB vendor id. Only the listed product matches.
        val listed = IphoneUsbMatcher(setOf(UsbDeviceId(0x5ac, 0x12a8)), false)
        assertTrue(listed.matches(0x5ac, 0x12a8))
        assertFalse(listed.matches(0x5ac, 0x12ab))
        val anyApple = IphoneUsbMatcher(null, true)
        assertTrue(anyApple.matches(0x5ac, 0x1234))
        assertFalse(anyApple.matches(0x18d1, 0x12a8))
        // With no list and the any-Apple flag off, nothing matches.
        assertFalse(IphoneUsbMatcher(null, false).matches(0x5ac, 0x12a8))
        // A listed id with a non-Apple vendor is rejected when the matcher is constructed.
        assertTrue(runCatching { IphoneUsbMatcher(setOf(UsbDeviceId(0x18d1, 1)), false) }.isFailure)
    }
}
