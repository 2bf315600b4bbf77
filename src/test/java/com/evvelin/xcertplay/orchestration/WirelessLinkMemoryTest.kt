/*
 * Checks that the remembered last wireless link mode is read back only when the stored text equals
 * an enum constant's name exactly.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.DiPlayActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class WirelessLinkMemoryTest {
    @Test
    fun lastUpMatchesTheStoredNameExactly() {
        // A fully set-up activity supplies the context whose preferences are read. With nothing
        // stored yet, lastUp is null.
        val activity = Robolectric.buildActivity(DiPlayActivity::class.java).setup().get()
        assertNull(WirelessLinkMemory.lastUp(activity))
        WirelessLinkMemory.prefs(activity)!!.edit().putString("last_up", "wifi_p2p").commit()
        // Lowercase "wifi_p2p" does not match WIFI_P2P, so the lookup is case-sensitive and gives
        // null instead of throwing.
        assertNull(WirelessLinkMemory.lastUp(activity))
        WirelessLinkMemory.prefs(activity)!!.edit().putString("last_up", "WIFI_P2P").commit()
        assertEquals(WirelessHotspotMode.WIFI_P2P, WirelessLinkMemory.lastUp(activity))
    }
}
