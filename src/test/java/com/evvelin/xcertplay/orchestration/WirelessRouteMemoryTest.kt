/*
 * Tests that the Bluetooth route which worked for a wireless start is stored together with the
 * dongle identity, under a plain Application. The test also checks that a write happens only on a
 * change, and that switching away from the dongle clears its identity.
 */
package com.evvelin.xcertplay.orchestration

import android.app.Application
import com.evvelin.xcertplay.usbbt.UsbBtSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WirelessRouteMemoryTest {
    @Test
    fun remembersTheRouteThatWorked() {
        val app = RuntimeEnvironment.getApplication()
        // Fresh storage has nothing remembered.
        assertNull(WirelessRouteMemory.remembered(app))
        val dongle = DongleIdentity("A1", 0x0A12, 0x0001, null)
        // rememberSuccess returns true when it stores something new.
        assertTrue(WirelessRouteMemory.rememberSuccess(app, WirelessBtRoute.USB_DONGLE, dongle))
        // Reading back gives the same route and an equal dongle identity.
        assertEquals(RememberedRoute(WirelessBtRoute.USB_DONGLE, dongle), WirelessRouteMemory.remembered(app))
        // A dongle start that worked arms the force claim.
        assertTrue(UsbBtSettings.forceClaimArmed(app))
        // The same route again writes nothing; another route drops the dongle.
        assertFalse(WirelessRouteMemory.rememberSuccess(app, WirelessBtRoute.USB_DONGLE, dongle))
        // A different route counts as a change, so this returns true. The stored dongle becomes
        // null even though one was passed.
        assertTrue(WirelessRouteMemory.rememberSuccess(app, WirelessBtRoute.CAR_BLUETOOTH, dongle))
        assertEquals(RememberedRoute(WirelessBtRoute.CAR_BLUETOOTH, null), WirelessRouteMemory.remembered(app))
    }
}
