/*
 * Checks coreVersionName of LocalVersion: LMP version 9 gives "5.0", 0 gives "1.0b", and an
 * unknown 42 falls back to "?" followed by the number.
 */
package com.evvelin.xcertplay.usbbt

import org.junit.Assert.assertEquals
import org.junit.Test

class HciReturnParametersTest {
    @Test
    fun lmpVersionNamesTheCoreVersion() {
        assertEquals("5.0", HciReturnParameters.LocalVersion(9, 0, 9, 93, 0).coreVersionName)
        assertEquals("1.0b", HciReturnParameters.LocalVersion(0, 0, 0, 2, 0).coreVersionName)
        assertEquals("?42", HciReturnParameters.LocalVersion(42, 0, 42, 2, 0).coreVersionName)
    }
}
