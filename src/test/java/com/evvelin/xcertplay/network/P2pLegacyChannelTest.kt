package com.evvelin.xcertplay.network

import org.junit.Assert.assertEquals
import org.junit.Test

class P2pLegacyChannelTest {
    @Test
    fun currentChannelFirstThenPreferredAndOnly24GhzWhenFiveIsRefused() {
        assertEquals(listOf(6, 149, 36, 1, 11), P2pLegacyChannel.candidates(2437, null))
        assertEquals(listOf(149, 36, 6, 1, 11), P2pLegacyChannel.candidates(5745, true))
        assertEquals(listOf(6, 1, 11), P2pLegacyChannel.candidates(null, false))
        assertEquals(5745, P2pLegacyChannel.frequencyOf(149))
        assertEquals(null, P2pLegacyChannel.frequencyOf(14))
    }
}
