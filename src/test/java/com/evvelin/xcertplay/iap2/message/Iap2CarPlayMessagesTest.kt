/*
 * Checks one outgoing and one incoming CarPlay iAP2 message. For startSession it checks the
 * parameters sent. For availability it checks how a nested wired group is parsed.
 */
package com.evvelin.xcertplay.iap2.message

import com.evvelin.xcertplay.iap2.wire.Iap2Parameter
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.InetAddress

class Iap2CarPlayMessagesTest {
    @Test
    fun startSessionSendsPortAndScopelessAddressesAndAvailabilityReadsTheWiredGroup() {
        val frame = Iap2CarPlayMessages.startSession(
            port = 7000,
            devicePublicKey = "ab",
            sourceVersion = "1.0",
            wifi = null,
            addresses = listOf(InetAddress.getByName("fe80::1%1")),
            deviceIdentifier = "",
        )
        val parameters = Iap2ParameterList.parse(frame.payload)
        assertEquals(0x4301, frame.messageId)
        // Parameter 0 holds the port as a big-endian 16-bit value.
        assertEquals(7000, ((parameters.first(0)!!.bytes[0].toInt() and 0xFF) shl 8) or (parameters.first(0)!!.bytes[1].toInt() and 0xFF))
        // The %1 zone suffix is dropped and the address is sent as UTF-8 text. Trailing NULs are
        // trimmed before comparing.
        assertEquals("fe80:0:0:0:0:0:0:1", String(parameters.first(4)!!.bytes, Charsets.UTF_8).trimEnd('\u0000'))
        // A blank identifier is not sent.
        assertNull(parameters.first(1))

        // The wired group holds the byte 1 in parameter 0 and a NUL-terminated identifier in
        // parameter 1. availability reports it as available, with the NUL removed from the
        // identifier.
        val wired = Iap2ParameterList(listOf(Iap2Parameter(0, byteArrayOf(1)), Iap2Parameter(1, "usb1\u0000".toByteArray()))).encode()
        val availability = Iap2CarPlayMessages.availability(Iap2ParameterList(listOf(Iap2Parameter(0, wired))).encode())
        assertEquals(true, availability.wired!!.available)
        assertEquals("usb1", availability.wired!!.identifier)
        // No wireless group is present, so wireless is null.
        assertNull(availability.wireless)
    }
}
