package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertEquals
import org.junit.Test

class SteeringWheelKeysTest {
    @Test
    fun installRefusesReservedAndDuplicateCodesAndMapsCodeToAction() {
        // PLAY_PAUSE comes before NEXT in the entries, so it keeps the shared code 200.
        SteeringWheelKeys.install(mapOf(WheelAction.NEXT to 200, WheelAction.PLAY_PAUSE to 200, WheelAction.PREVIOUS to 24, WheelAction.SIRI to 231))
        assertEquals(mapOf(200 to WheelAction.PLAY_PAUSE, 231 to WheelAction.SIRI), SteeringWheelKeys.byKeyCode)
    }
}
