/*
 * Builds device info from a setup-style map and checks the summary text and which fields are kept.
 */
package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertEquals
import org.junit.Test

class AirPlayDeviceInfoTest {
    @Test
    fun setupBodyGivesPeerSummaryAndBuildStandsInForVersion() {
        val info = AirPlayDeviceInfo.from(
            mapOf("model" to "iPhone14,2", "osBuildVersion" to "21A329", "sourceVersion" to " ", "deviceID" to 7L),
        )
        assertEquals("model=iPhone14,2 ios=21A329", info.summary())
        // A deviceID given as a Long is not taken, so deviceId stays null.
        assertEquals(null, info.deviceId)
    }
}
