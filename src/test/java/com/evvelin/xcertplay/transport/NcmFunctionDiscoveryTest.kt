/*
 * Builds USB interface views from Robolectric's framework classes and checks that
 * NcmFunctionDiscovery pairs the CDC NCM control interface with the data alternate setting that
 * has both bulk endpoints.
 */
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NcmFunctionDiscoveryTest {
    /**
     * Wraps a framework UsbInterface carrying the given endpoints, with protocol 0, in the view
     * that the discovery reads.
     */
    private fun view(id: Int, alternate: Int, cls: Int, sub: Int, vararg endpoints: UsbEndpoint): UsbInterfaceView {
        val framework = UsbInterface(id, alternate, null, cls, sub, 0)
        framework.setEndpoints(arrayOf(*endpoints))
        return UsbInterfaceView(id, alternate, cls, sub, 0, framework)
    }

    @Test
    fun picksTheDataAlternateWithBothBulkEndpoints() {
        // The endpoint arguments are address, attributes, max packet size and interval; attributes
        // 3 is interrupt and 2 is bulk, and address bit 0x80 marks IN.
        val status = UsbEndpoint(0x83, 3, 16, 9)
        val bulkIn = UsbEndpoint(0x84, 2, 512, 0)
        val bulkOut = UsbEndpoint(0x05, 2, 512, 0)
        // Class 2, subclass 13 is the CDC NCM control interface, and its interrupt endpoint
        // becomes statusIn.
        val control = view(2, 0, 2, 13, status)
        // Alternate 0 of the data interface has no endpoints, so only alternate 1 qualifies.
        val idle = view(3, 0, 10, 0)
        val active = view(3, 1, 10, 0, bulkIn, bulkOut)
        // A vendor-class interface with its own bulk pair, listed first, which must not be taken.
        val mux = view(1, 0, 0xFF, 0xFE, UsbEndpoint(0x85, 2, 512, 0), UsbEndpoint(0x04, 2, 512, 0))

        val found = NcmFunctionDiscovery.find(UsbConfigView(4, listOf(mux, control, idle, active), null))!!

        assertSame(control, found.control)
        assertSame(active, found.data)
        assertEquals(0x83, found.statusIn.address)
        assertEquals(0x84, found.bulkIn.address)
        assertEquals(0x05, found.bulkOut.address)
        // With no control interface present, the result is null.
        assertNull(NcmFunctionDiscovery.find(UsbConfigView(1, listOf(mux), null)))
    }
}
