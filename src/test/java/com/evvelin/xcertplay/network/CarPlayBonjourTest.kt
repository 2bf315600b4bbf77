/*
 * Checks that CarPlayBonjour.queryNames returns the names an mDNS query asks for, and null for
 * responses and for truncated packets, using a one-question message built by hand.
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CarPlayBonjourTest {
    /** A DNS message with one question: [name] type PTR class IN; [response] sets the QR bit. */
    private fun message(name: String, response: Boolean): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // The 12-byte header has ID 0 and a question count of one; 0x84 sets the QR and AA flags.
        out.write(byteArrayOf(0, 0, if (response) 0x84.toByte() else 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        for (label in name.split('.')) {
            out.write(label.length)
            out.write(label.toByteArray())
        }
        // The zero byte ends the name, followed by type 12 and class 1.
        out.write(byteArrayOf(0, 0, 12, 0, 1))
        return out.toByteArray()
    }

    @Test
    fun aPeersQueryGivesTheNamesItAsksForAndAnswersAreNotQueries() {
        val query = message("_airplay._tcp.local", response = false)
        assertEquals(listOf("_airplay._tcp.local"), CarPlayBonjour.queryNames(query, query.size))
        val answer = message("_airplay._tcp.local", response = true)
        assertNull(CarPlayBonjour.queryNames(answer, answer.size))
        // Dropping eight bytes cuts into the name, so parsing fails.
        assertNull(CarPlayBonjour.queryNames(query, query.size - 8))
    }
}
