package com.evvelin.xcertplay.transport

import android.content.Context
import android.hardware.usb.UsbManager
import com.evvelin.xcertplay.iap2.wire.Iap2CsmFramer
import com.evvelin.xcertplay.standin.IphoneIap2StandIn
import com.evvelin.xcertplay.standin.IphoneUsbStandIn
import com.evvelin.xcertplay.standin.StandInUsbManagerShadow
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The app finds the stand-in iPhone, switches it to the CarPlay USB mode, opens the usbmux and
 * CDC-NCM configuration it comes back with, and reaches a phone port through usbmux.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInUsbManagerShadow::class])
class IphoneUsbStandInTest {
    @Test
    fun switchesTheModeOpensUsbmuxAndNcmAndConnectsToAPort() {
        val context = RuntimeEnvironment.getApplication()
        val iphone = IphoneUsbStandIn()
        StandInUsbManagerShadow.plugIn(context, iphone, granted = true)
        iphone.mux.listen(PORT) { IphoneIap2StandIn().start().appSide }
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val host = IphoneUsbHost(context, manager, IphoneUsbMatcher(null, true)) {}

        val found = host.discover().single()
        assertNull(host.carPlayConfiguration(found))
        assertEquals(IphoneUsbHost.TransitionResult.ReenumerationRequested, host.requestCarPlayConfiguration(found))
        val back = host.discover().single()
        assertNotEquals(found.deviceName, back.deviceName)

        val opened = host.open(back, 2_000L)
        assertEquals(5, opened.configuration.id)
        assertArrayEquals(iphone.ncmMac, opened.hostMac)
        assertTrue(runCatching { opened.usbMux.connect(62078, 1_000L) }.isFailure)
        val stream = opened.usbMux.connect(PORT, 1_000L)
        stream.send(Iap2CsmFramer.DETECT)
        assertArrayEquals(Iap2CsmFramer.DETECT, stream.recv(64, 2_000L))
        assertEquals(listOf(62078, PORT), iphone.mux.connectAttempts)
        stream.close()
        opened.close()
    }

    private companion object {
        const val PORT = 49152
    }
}
