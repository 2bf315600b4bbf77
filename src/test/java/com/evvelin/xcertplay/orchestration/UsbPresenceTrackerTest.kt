package com.evvelin.xcertplay.orchestration

import org.junit.Assert.assertEquals
import org.junit.Test

class UsbPresenceTrackerTest {
    @Test
    fun twoShortDropsWithinNinetySecondsMakeTheLinkUnstable() {
        val t = UsbPresenceTracker()
        t.shortDrops.addLast(0L)
        t.shortDrops.addLast(50_000L)
        assertEquals(true, t.unstable(90_000))
        // The drop at 0 is now older than 90 s and is forgotten.
        assertEquals(false, t.unstable(100_000))
        assertEquals(1, t.shortDrops.size)
    }
}
