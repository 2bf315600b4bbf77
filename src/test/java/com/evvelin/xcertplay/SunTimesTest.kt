/*
 * Checks the sunrise and sunset calculation against known local times, and against polar day,
 * where event returns null because the hour-angle cosine lies outside -1 to 1.
 */
package com.evvelin.xcertplay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SunTimesTest {
    /** 2024-06-21, 0h UT. */
    private val midsummer = 2460482.5

    @Test
    fun londonMidsummerRiseAndSetInLocalMinutes() {
        // BST is UTC+60; published times are 04:43 and 21:21.
        val rise = SunTimes.event(51.5074, -0.1278, midsummer, 60, true)!!
        val set = SunTimes.event(51.5074, -0.1278, midsummer, 60, false)!!
        assertEquals(4 * 60 + 43.0, rise, 3.0)
        assertEquals(21 * 60 + 21.0, set, 3.0)
    }

    @Test
    fun svalbardMidsummerHasNoEventAndTheSunStaysUp() {
        assertNull(SunTimes.event(78.2, 15.6, midsummer, 120, true))
        // The Julian day plus 0.5 gives the position at noon UT.
        val declination = SunTimes.position(midsummer + 0.5).declination
        assertEquals(23.4, declination, 0.1)
        // Below -1 no hour angle exists and the sun stays up; the mirrored southern latitude gives
        // above 1, where it stays down.
        assertTrue(SunTimes.hourAngleCos(78.2, declination) < -1.0)
        assertTrue(SunTimes.hourAngleCos(-78.2, declination) > 1.0)
    }
}
