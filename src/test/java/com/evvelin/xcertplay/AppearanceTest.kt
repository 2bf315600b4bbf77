package com.evvelin.xcertplay

import android.app.UiModeManager
import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Test

/** The dark/light decision: fixed choice, then the car's night flag, then the sun, then the clock. */
class AppearanceTest {
    private val night = Configuration.UI_MODE_NIGHT_YES
    private val day = Configuration.UI_MODE_NIGHT_NO
    private val undefined = Configuration.UI_MODE_NIGHT_UNDEFINED

    private fun decide(mode: Appearance.Mode, uiMode: Int, nightMode: Int?, minute: Int, sun: SunTimes.Day?) =
        Appearance.decide(mode, uiMode, nightMode, minute, sun).let { it.dark to it.source }

    @Test
    fun precedence() {
        val sun = SunTimes.Day.Normal(6 * 60.0, 18 * 60.0)
        // A fixed choice wins over the car's night flag.
        assertEquals(false to Appearance.Source.FIXED, decide(Appearance.Mode.LIGHT, night, null, 0, sun))
        assertEquals(true to Appearance.Source.FIXED, decide(Appearance.Mode.DARK, day, null, 720, sun))
        // The car's night flag always counts; its day flag only with the system's auto night mode.
        assertEquals(true to Appearance.Source.CAR, decide(Appearance.Mode.AUTO, night, null, 720, sun))
        assertEquals(false to Appearance.Source.CAR, decide(Appearance.Mode.AUTO, day, UiModeManager.MODE_NIGHT_AUTO, 1300, sun))
        assertEquals(true to Appearance.Source.SUN, decide(Appearance.Mode.AUTO, day, UiModeManager.MODE_NIGHT_NO, 1300, sun))
    }

    @Test
    fun sunThenClock() {
        // Light from sunrise until sunset.
        val sun = SunTimes.Day.Normal(6 * 60.0 + 10, 18 * 60.0 - 10)
        assertEquals(true to Appearance.Source.SUN, decide(Appearance.Mode.AUTO, undefined, null, 6 * 60 + 9, sun))
        assertEquals(false to Appearance.Source.SUN, decide(Appearance.Mode.AUTO, undefined, null, 6 * 60 + 10, sun))
        assertEquals(true to Appearance.Source.SUN, decide(Appearance.Mode.AUTO, undefined, null, 18 * 60 - 10, sun))
        // Sun moments past midnight (a far-west zone) wrap onto the day: sunset 01:00, sunrise 13:00.
        val wrapped = SunTimes.Day.Normal(13 * 60.0, 25 * 60.0)
        assertEquals(false to Appearance.Source.SUN, decide(Appearance.Mode.AUTO, undefined, null, 30, wrapped))
        assertEquals(true to Appearance.Source.SUN, decide(Appearance.Mode.AUTO, undefined, null, 12 * 60, wrapped))
        // No place known (or polar days): light from 06:30 to 18:30 by the clock.
        assertEquals(true to Appearance.Source.CLOCK, decide(Appearance.Mode.AUTO, undefined, null, 6 * 60 + 29, null))
        assertEquals(false to Appearance.Source.CLOCK, decide(Appearance.Mode.AUTO, undefined, null, 6 * 60 + 30, SunTimes.Day.PolarDay))
        assertEquals(true to Appearance.Source.CLOCK, decide(Appearance.Mode.AUTO, undefined, null, 18 * 60 + 30, null))
    }
}
