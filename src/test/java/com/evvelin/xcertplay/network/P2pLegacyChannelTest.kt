/*
 * Checks the channel list P2pLegacyChannel tries for a Wi-Fi Direct group. Below Android 10, it
 * also checks that WifiP2pGroupManager sets the group to the first candidate and reports its
 * channel and frequency. The SDK level is forced through RealApi, whose package is instrumented so
 * the static field can be written.
 */
package com.evvelin.xcertplay.network

import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.standin.StandInP2pChannelShadow
import com.evvelin.xcertplay.standin.StandInWifiP2pShadow
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInWifiP2pShadow::class, StandInP2pChannelShadow::class])
class P2pLegacyChannelTest {
    @Test
    fun currentChannelFirstThenPreferredAndOnly24GhzWhenFiveIsRefused() {
        // The current frequency 2437 puts channel 6 first. Without a current frequency, the list
        // starts with 149 when 5 GHz is allowed, and false keeps only 6, 1 and 11.
        assertEquals(listOf(6, 149, 36, 1, 11), P2pLegacyChannel.candidates(2437, null))
        assertEquals(listOf(149, 36, 6, 1, 11), P2pLegacyChannel.candidates(5745, true))
        assertEquals(listOf(6, 1, 11), P2pLegacyChannel.candidates(null, false))
        assertEquals(5745, P2pLegacyChannel.frequencyOf(149))
        // Channel 14 has no mapped frequency.
        assertEquals(null, P2pLegacyChannel.frequencyOf(14))
    }

    /** Android 9: the group is set to the first candidate channel (2.4 GHz only here) and the iPhone is told it. */
    @Test
    @Config(instrumentedPackages = ["com.evvelin.xcertplay.compat"])
    fun belowAndroid10TheGroupIsSetToTheFirstCandidateChannelThatTheIphoneIsTold() {
        val app = RuntimeEnvironment.getApplication()
        // The old level is restored in finally because the static field outlives this test.
        val sdk = RealApi.SDK_INT
        ReflectionHelpers.setStaticField(RealApi::class.java, "SDK_INT", 28)
        try {
            val manager = WifiP2pGroupManager(app) {}
            var info: Result<WirelessHotspotInfo>? = null
            // start runs on a worker while this thread keeps idling the main looper, so anything
            // posted there is delivered until the worker ends.
            val start = thread { info = runCatching { manager.start(10_000L) }.also { manager.close() } }
            while (start.isAlive) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertEquals(6, shadowOf(app.getSystemService(WifiP2pManager::class.java)).operatingChannel)
            assertEquals(listOf(6, 2437), info!!.getOrThrow().let { listOf(it.channel, it.frequencyMHz) })
        } finally {
            ReflectionHelpers.setStaticField(RealApi::class.java, "SDK_INT", sdk)
        }
    }
}
