/*
 * Checks that ManualHotspotManager rejects a passphrase that does not fit the chosen security,
 * with fixed messages. It also checks that start refuses to run on the main thread and after
 * close.
 */
package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.orchestration.ManualHotspotBand
import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ManualHotspotManagerTest {
    private fun manager(passphrase: String, security: ManualHotspotSecurity) = ManualHotspotManager(
        RuntimeEnvironment.getApplication(), "Car", passphrase, ManualHotspotBand.AUTO, 0, security,
    ) {}

    @Test
    fun passphraseMustFitTheSecurityWithTheTextsTheAdviceMaps() {
        // Each case breaks one rule: text on an open hotspot, none on WPA2, and seven characters
        // on WPA3. The message must match exactly.
        for ((passphrase, security, text) in listOf(
            Triple("secret12", ManualHotspotSecurity.OPEN, "passphrase must be empty for open manual hotspots"),
            Triple("", ManualHotspotSecurity.WPA2, "passphrase is required for secured manual hotspots"),
            Triple("secret1", ManualHotspotSecurity.WPA3, "passphrase must be empty or between 8 and 63 characters"),
        )) {
            assertEquals(text, assertThrows(IllegalArgumentException::class.java) { manager(passphrase, security) }.message)
        }
        manager("", ManualHotspotSecurity.OPEN)
    }

    @Test
    fun aClosedManagerRefusesToStartAndTheMainThreadMayNotWait() {
        val hotspot = manager("secret12", ManualHotspotSecurity.WPA2)
        // The test body runs on the main looper thread, so start throws here even though the
        // manager is still open.
        assertThrows(IllegalStateException::class.java) { hotspot.start(1_000L) }
        hotspot.close()
        var failure: Throwable? = null
        // A worker thread passes the main-thread check, so the failure seen there comes from the
        // closed state. The join is bounded to ten seconds so a hang cannot stall the test.
        val worker = Thread { failure = runCatching { hotspot.start(1_000L) }.exceptionOrNull() }
        worker.start()
        worker.join(10_000L)
        assertTrue(failure.toString(), failure is IllegalStateException && failure!!.message == "ManualHotspotManager is closed")
    }
}
