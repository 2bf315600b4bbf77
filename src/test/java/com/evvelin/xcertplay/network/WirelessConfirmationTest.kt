/*
 * Builds a hotspot manager that only counts its onCarPlayConfirmed calls. It then checks that
 * invoking the lambda class wrapped around that manager confirms the hotspot exactly once.
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertEquals
import org.junit.Test

class WirelessConfirmationTest {
    @Test
    fun theProvenSessionConfirmsTheHotspotThatCarriedIt() {
        var confirmed = 0
        val hotspot = object : WirelessHotspotManager {
            // Had the lambda called start, this would throw and fail the test.
            override fun start(timeoutMillis: Long): WirelessHotspotInfo = throw UnsupportedOperationException()
            override fun associatedClients(): Int? = null
            override fun onCarPlayConfirmed() { confirmed++ }
            override fun close() {}
        }
        `VpnConsentGrant$$ExternalSyntheticLambda4`(hotspot).invoke()
        assertEquals(1, confirmed)
    }
}
