/*
 * Checks that CarPlayStatus.Failed leaves wifiResetRequired false unless it is given, that the
 * flag takes part in equality, and that a stage without data prints as its bare name.
 */
package com.evvelin.xcertplay.orchestration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test

class CarPlayStatusTest {
    @Test
    fun aFailureWithoutTheFlagNeedsNoWifiReset() {
        val failed = CarPlayStatus.Failed("Wireless iAP2 tunnel closed")
        assertFalse(failed.wifiResetRequired)
        // It equals the explicit false and not the true, so two Failed values compare by both
        // message and flag.
        assertEquals(CarPlayStatus.Failed("Wireless iAP2 tunnel closed", false), failed)
        assertNotEquals(CarPlayStatus.Failed("Wireless iAP2 tunnel closed", true), failed)
        // Stages without data print by name, as the connection log shows them.
        assertEquals("WaitingForReenumeration", CarPlayStatus.WaitingForReenumeration.toString())
    }
}
