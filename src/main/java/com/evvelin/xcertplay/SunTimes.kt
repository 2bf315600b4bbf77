package com.evvelin.xcertplay

import java.util.Locale
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Sunrise and sunset for the automatic light/dark appearance (the NOAA solar formulas), the
 * process-wide activity bookkeeping kept by ForegroundTracker's lifecycle callbacks, and the
 * Chinese/English text choice.
 *
 * Other roles callers give this name (`plan`, `supported`, `apply`, `composite`) are not here yet.
 */
object SunTimes {

    /** Today's sun: a normal day with sunrise and sunset in local minutes, or a polar day or night. */
    sealed class Day {
        /** Minutes after local midnight; they may fall outside 0 until 1440 near the date line. */
        data class Normal(val sunriseMinute: Double, val sunsetMinute: Double) : Day()
        object PolarDay : Day()
        object PolarNight : Day()
    }

    /** The sun's [declination] in degrees and the equation of time in minutes at one moment. */
    class Position(val declination: Double, val equationOfTimeMinutes: Double)

    /** Zenith of the sun's centre at rise and set: 90° plus refraction and the sun's radius. */
    private const val ZENITH = 90.833

    private fun rad(deg: Double) = Math.toRadians(deg)
    private fun deg(rad: Double) = Math.toDegrees(rad)

    /** The sun's position at Julian day [julianDay] (UT). */
    fun position(julianDay: Double): Position {
        val t = (julianDay - 2451545.0) / 36525.0
        val meanLongitude = (280.46646 + t * (36000.76983 + t * 0.0003032)).mod(360.0)
        val meanAnomaly = 357.52911 + t * (35999.05029 - 0.0001537 * t)
        val eccentricity = 0.016708634 - t * (0.000042037 + 0.0000001267 * t)
        val m = rad(meanAnomaly)
        val center = sin(m) * (1.914602 - t * (0.004817 + 0.000014 * t)) +
            sin(2 * m) * (0.019993 - 0.000101 * t) + sin(3 * m) * 0.000289
        val omega = rad(125.04 - 1934.136 * t)
        val apparentLongitude = meanLongitude + center - 0.00569 - 0.00478 * sin(omega)
        val meanObliquity = 23.0 + (26.0 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60.0) / 60.0
        val obliquity = meanObliquity + 0.00256 * cos(omega)
        val declination = deg(asin(sin(rad(obliquity)) * sin(rad(apparentLongitude))))

        val y = tan(rad(obliquity) / 2).let { it * it }
        val l0 = rad(meanLongitude)
        val equation = y * sin(2 * l0) - 2 * eccentricity * sin(m) +
            4 * eccentricity * y * sin(m) * cos(2 * l0) -
            0.5 * y * y * sin(4 * l0) - 1.25 * eccentricity * eccentricity * sin(2 * m)
        return Position(declination, 4 * deg(equation))
    }

    /**
     * Cosine of the sun's hour angle at rise and set. Below -1 the sun stays up all day, above 1 it
     * stays down.
     */
    fun hourAngleCos(latitude: Double, declination: Double): Double =
        (cos(rad(ZENITH)) - sin(rad(latitude)) * sin(rad(declination))) /
            (cos(rad(latitude)) * cos(rad(declination)))

    /**
     * Sunrise ([rise]) or sunset in minutes after local midnight for the date whose 0h UT is
     * [julianDay], at [latitude]/[longitude] (degrees, east positive) and a zone [offsetMinutes]
     * east of UTC; `null` when the sun does not rise or set that day.
     */
    fun event(latitude: Double, longitude: Double, julianDay: Double, offsetMinutes: Int, rise: Boolean): Double? {
        // First guess at local solar noon, then once more at the estimated moment itself.
        var utcMinutes = 720.0 - 4.0 * longitude
        repeat(2) {
            val sun = position(julianDay + utcMinutes / 1440.0)
            val cosHourAngle = hourAngleCos(latitude, sun.declination)
            if (cosHourAngle < -1.0 || cosHourAngle > 1.0 || cosHourAngle.isNaN()) return null
            val hourAngle = deg(acos(cosHourAngle)) * (if (rise) 1 else -1)
            utcMinutes = 720.0 - 4.0 * (longitude + hourAngle) - sun.equationOfTimeMinutes
        }
        return utcMinutes + offsetMinutes
    }

    /** Activities started and not yet stopped. Guarded by this object's lock. */
    @JvmField var started = 0
    /** No activity of the app is started (the app went to the background). */
    @JvmField var inBackground = false
    /** The main activity came back from the background. */
    @JvmField var homeReopen = false
    /** One of the app's own pages covers the main activity, so its stop is no move to background. */
    @JvmField var ownPageOpen = false
    /** The user left on purpose; cleared on every move to the background. */
    @JvmField @Volatile var leftOnPurpose = false

    /** True while any activity of the app is started. */
    fun anyStarted(): Boolean = synchronized(this) { started > 0 }

    /** [zh] when the device language is Chinese, otherwise [en]. */
    fun t(zh: String, en: String): String = if (Locale.getDefault().language == "zh") zh else en

    /** Whether the DiLink 5.1 cluster layout applies: the BYD build it was made for. */
    fun supported(): Boolean = Appearance.bydPresent(emptyList())

    /**
     * Where the map goes on a [width] x [height] cluster for [theme]: the whole display, as the
     * full map on [DiLink51ClusterLayout.Theme.MAP] and as the side map's area otherwise; null for
     * a display with no area.
     */
    fun plan(width: Int, height: Int, theme: DiLink51ClusterLayout.Theme): DiLink51ClusterLayout.Plan? =
        if (width <= 0 || height <= 0) null
        else DiLink51ClusterLayout.Plan(theme == DiLink51ClusterLayout.Theme.MAP, 0, 0, width, height)
}
