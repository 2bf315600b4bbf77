package com.evvelin.xcertplay.transport

import android.location.Location
import java.util.Calendar
import java.util.Locale
import java.util.Objects
import java.util.TimeZone

/**
 * NMEA 0183 sentences for one fix, as iAP2 location reports carry them: GPGGA (fix data) and
 * GPRMC (recommended minimum), each ended by its XOR checksum.
 */
object NmeaLocationEncoder {

    @JvmStatic
    fun gga(location: Location): String {
        val latitude = coordinate(location.latitude, 2, "N", "S")
        val longitude = coordinate(location.longitude, 3, "E", "W")
        val altitude = if (location.hasAltitude()) String.format(Locale.US, "%.1f", location.altitude) else ""
        val accuracy = if (location.hasAccuracy()) String.format(Locale.US, "%.1f", location.accuracy / 5.0) else ""
        return sentence(
            "GPGGA," + time(location.time) + "," + latitude.value + "," + latitude.hemisphere + "," +
                longitude.value + "," + longitude.hemisphere + ",1,08," + accuracy + "," + altitude + ",M,0.0,M,,",
        )
    }

    @JvmStatic
    fun rmc(location: Location): String {
        val latitude = coordinate(location.latitude, 2, "N", "S")
        val longitude = coordinate(location.longitude, 3, "E", "W")
        // Speed in knots, course in degrees; both are left empty when the fix has none.
        val speed = if (location.hasSpeed()) String.format(Locale.US, "%.1f", location.speed * 1.943844) else ""
        val course = if (location.hasBearing()) String.format(Locale.US, "%.1f", location.bearing) else ""
        return sentence(
            "GPRMC," + time(location.time) + ",A," + latitude.value + "," + latitude.hemisphere + "," +
                longitude.value + "," + longitude.hemisphere + "," + speed + "," + course + "," + date(location.time) + ",,,A",
        )
    }

    /** Degrees as NMEA writes them: whole degrees ([degreeDigits] wide) then minutes; 52.5 gives "5230.0000". */
    @JvmStatic
    fun coordinate(degrees: Double, degreeDigits: Int, positive: String, negative: String): NmeaCoordinate {
        val absolute = Math.abs(degrees)
        var whole = absolute.toInt()
        var minutes = (absolute - whole) * 60.0
        // Rounding to four decimals can give 60.0000 minutes, which is the next whole degree.
        if (String.format(Locale.US, "%.4f", minutes) == "60.0000") {
            whole += 1
            minutes = 0.0
        }
        val value = String.format(Locale.US, "%0${degreeDigits}d%07.4f", whole, minutes)
        return NmeaCoordinate(value, if (degrees < 0) negative else positive)
    }

    /** "$" + body + "*" + the XOR of the body's characters as two hex digits. */
    @JvmStatic
    fun sentence(body: String): String {
        var sum = 0
        for (c in body) sum = sum xor c.code
        return "$" + body + "*" + String.format(Locale.US, "%02X", sum and 0xFF)
    }

    private fun utc(timeMillis: Long): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).apply { timeInMillis = timeMillis }

    private fun time(timeMillis: Long): String {
        val c = utc(timeMillis)
        return String.format(
            Locale.US, "%02d%02d%02d.%02d",
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND) / 10,
        )
    }

    private fun date(timeMillis: Long): String {
        val c = utc(timeMillis)
        return String.format(Locale.US, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100)
    }

    class NmeaCoordinate(value: String, @JvmField val hemisphere: String) {
        @JvmField
        val value: String

        /**
         * value must be non-null; hemisphere is stored unchecked.
         */
        init {
            Objects.requireNonNull(value, "value")
            this.value = value
        }

        /**
         * Equal only when both value and hemisphere strings match.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NmeaCoordinate) return false
            if (!Objects.equals(this.value, other.value)) return false
            if (!Objects.equals(this.hemisphere, other.hemisphere)) return false
            return true
        }

        /**
         * Hash combines value, then hemisphere, with multiplier 31.
         */
        override fun hashCode(): Int {
            var result = this.value.hashCode()
            result = (result * 31) + this.hemisphere.hashCode()
            return result
        }

        override fun toString(): String {
            return "NmeaCoordinate(value=" + this.value + ", hemisphere=" + this.hemisphere + ")"
        }
    }
}
