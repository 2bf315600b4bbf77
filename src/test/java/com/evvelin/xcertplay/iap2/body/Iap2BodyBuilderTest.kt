/*
 * Builds a START_NOW_PLAYING_UPDATES body whose group holds two void parameters. It checks the
 * frame's message id and the group's encoded bytes, then checks the endpoint spec's refusals,
 * which surface as IllegalArgumentException.
 */
package com.evvelin.xcertplay.iap2.body

import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class Iap2BodyBuilderTest {
    @Test
    fun groupNestsItsParametersAndTheEndpointsSpecRefusesForeignOnes() {
        val frame = Iap2BodyBuilder(Iap2Endpoints.START_NOW_PLAYING_UPDATES).run {
            group(0) { void(1); void(13) }
            build()
        }
        assertEquals(0x5000, frame.messageId)
        val group = Iap2ParameterList.parse(frame.payload).first(0)!!
        // Each void parameter takes 4 bytes, a big-endian length of 4 followed by its 2-byte id,
        // with no payload.
        assertArrayEquals(byteArrayOf(0, 4, 0, 1, 0, 4, 0, 13), group.bytes)
        // Parameter 3 is not in the group's spec, and 0x4202's parameter 0 is required.
        assertThrows(IllegalArgumentException::class.java) {
            Iap2BodyBuilder(Iap2Endpoints.START_NOW_PLAYING_UPDATES).group(0) { void(3) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            Iap2BodyBuilder(Iap2Endpoints.POWER_SOURCE_UPDATE).run { u8(1, 1); build() }
        }
    }
}
