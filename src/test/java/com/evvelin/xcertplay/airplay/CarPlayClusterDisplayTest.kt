package com.evvelin.xcertplay.airplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CarPlayClusterDisplayTest {
    /** The generic cluster stream is the display scaled, with even sides. */
    @Test
    fun genericStreamIsScaledToEvenSides() {
        assertEquals(Pair(1062, 398), CarPlayClusterDisplay.genericStreamSize(1280, 480, 83))
        assertEquals(Pair(1920, 720), CarPlayClusterDisplay.genericStreamSize(1920, 720, 100))
    }

    /** A larger CarPlay size tells the iPhone of a narrower screen. */
    @Test
    fun largerSizeIsNarrower() {
        assertTrue(CarPlaySize.LARGE.widthMillimeters < CarPlaySize.MEDIUM.widthMillimeters)
        assertTrue(CarPlaySize.MEDIUM.widthMillimeters < CarPlaySize.SMALL.widthMillimeters)
    }
}
