/*
 * Checks the NMEA degrees-and-minutes coordinate format and the $…*checksum framing of sentences.
 */
package com.evvelin.xcertplay.transport

import org.junit.Assert.assertEquals
import org.junit.Test

class NmeaLocationEncoderTest {
    @Test
    fun coordinatesAreDegreesAndMinutesAndSentencesEndWithTheirXorChecksum() {
        // 48.1173 gives 48 degrees and 0.1173 × 60 = 7.038 minutes, written with 2 degree digits
        // and 4 decimals.
        assertEquals(NmeaLocationEncoder.NmeaCoordinate("4807.0380", "N"), NmeaLocationEncoder.coordinate(48.1173, 2, "N", "S"))
        // A negative value takes the second hemisphere letter; 0.516666666 × 60 rounds to 31.0000
        // minutes, and the degrees are padded to 3 digits.
        assertEquals(NmeaLocationEncoder.NmeaCoordinate("01131.0000", "W"), NmeaLocationEncoder.coordinate(-11.516666666, 3, "E", "W"))
        assertEquals(
            "\$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47",
            NmeaLocationEncoder.sentence("GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,"),
        )
    }
}
