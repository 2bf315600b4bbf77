package com.evvelin.xcertplay

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.View
import com.carup.car.R
import com.renbedor.v11.UiAppearance
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.compat.systemService
import java.util.Calendar
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Decides whether the app draws dark or light.
 *
 * Precedence, highest first:
 *
 *  1. A fixed choice in prefs (`appearance` = "light"/"dark").
 *  2. The car's night flag in `uiMode`: night always, day only while the system night mode is
 *     auto or custom.
 *  3. Auto from the place's sunrise and sunset, via [SunTimes].
 *  4. No place on file? The old clock: light from 06:30 to 18:30, by the wall clock.
 *
 * ### Privacy
 * The place is kept to a tenth of a degree, stored on-device only and never written to logcat.
 */
internal object Appearance {
    enum class Mode(val key: String) { AUTO("auto"), LIGHT("light"), DARK("dark") }

    enum class Source { FIXED, CAR, SUN, CLOCK }

    /** [sun] is set only when [source] is [Source.SUN]. */
    data class Decision(val dark: Boolean, val source: Source, val sun: SunTimes.Day.Normal?)

    private const val PREFS = "diplay"
    private const val KEY_APPEARANCE = "appearance"
    private const val KEY_LATITUDE_TENTHS = "sun_latitude_tenths"
    private const val KEY_LONGITUDE_TENTHS = "sun_longitude_tenths"

    /** A configuration sized to [display], based on the context's current one. */
    @JvmStatic
    fun sizeConfiguration(context: Context, display: Display): Configuration {
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // A zero density would divide to infinity, so 1 is used instead.
        val density = metrics.density.takeIf { it > 0f } ?: 1f
        val configuration = Configuration(context.resources.configuration)
        // Dividing pixels by density and truncating gives dp. For example, 1920 px at density 1.5
        // is 1280 dp.
        configuration.screenWidthDp = (metrics.widthPixels / density).toInt()
        configuration.screenHeightDp = (metrics.heightPixels / density).toInt()
        configuration.smallestScreenWidthDp = minOf(configuration.screenWidthDp, configuration.screenHeightDp)
        configuration.densityDpi = metrics.densityDpi
        // A square display counts as landscape.
        configuration.orientation = if (metrics.widthPixels >= metrics.heightPixels)
            Configuration.ORIENTATION_LANDSCAPE else Configuration.ORIENTATION_PORTRAIT
        return configuration
    }

    /** The pure decision: given the setting, the car's word, the sun, and the time of day. */
    internal fun decide(
        mode: Mode,
        uiMode: Int,
        nightMode: Int?,
        minuteOfDay: Int,
        today: SunTimes.Day?,
    ): Decision = when (mode) {
        Mode.LIGHT -> Decision(dark = false, source = Source.FIXED, sun = null)
        Mode.DARK -> Decision(dark = true, source = Source.FIXED, sun = null)
        Mode.AUTO -> when {
            (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ->
                Decision(dark = true, source = Source.CAR, sun = null)
            // The car's day flag only counts while the system night mode is auto or custom.
            (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO &&
                (nightMode == UiModeManager.MODE_NIGHT_AUTO || nightMode == UiModeManager.MODE_NIGHT_CUSTOM) ->
                Decision(dark = false, source = Source.CAR, sun = null)
            else -> sunOrClock(today, minuteOfDay)
        }
    }

    private const val MINUTES_PER_DAY = 1440
    private const val LIGHT_FROM_MINUTES = 6 * 60 + 30
    private const val DARK_FROM_MINUTES = 18 * 60 + 30

    private fun sunOrClock(today: SunTimes.Day?, minuteOfDay: Int): Decision =
        when (today) {
            is SunTimes.Day.Normal -> {
                val rise = sundialMinute(today.sunriseMinute)
                val set = sundialMinute(today.sunsetMinute)
                // When sunrise comes before sunset, dark is outside [rise, set). If the wrapped
                // sunset falls before sunrise, dark is inside [set, rise). For example, rise 1400
                // and set 500 make 500 to 1399 dark.
                val dark = if (rise <= set) minuteOfDay !in rise until set else minuteOfDay in set until rise
                Decision(dark = dark, source = Source.SUN, sun = today)
            }
            // No sunrise and sunset known for today: the wall clock decides.
            else -> Decision(dark = minuteOfDay < LIGHT_FROM_MINUTES || minuteOfDay >= DARK_FROM_MINUTES,
                             source = Source.CLOCK, sun = null)
        }

    /** Wraps a sun moment, in minutes, onto the range 0 until 1440. */
    private fun sundialMinute(sunMinute: Double): Int {
        // Kotlin's % keeps the dividend's sign. Adding 1440 and taking % again maps -30 to 1410
        // and 1500 to 60.
        val m = sunMinute.roundToInt() % MINUTES_PER_DAY
        return (m + MINUTES_PER_DAY) % MINUTES_PER_DAY
    }

    /** Key is year, month, day of month, latitude and longitude tenths, zone offset in minutes. */
    @Volatile
    var sunCache: Pair<List<Int>, SunTimes.Day>? = null

    /**
     * Sunrise and sunset for today at the remembered place, or `null` when no place is known.
     * The place is looked up again at most every ten minutes; the result is reused while the
     * date, the place and the zone offset stay the same.
     */
    internal fun sunToday(context: Context, now: Calendar): SunTimes.Day? {
        // Prefs are read once per process. The flag is set even when the read fails or finds no
        // place, so a failure is not retried on every call.
        if (!SunLocation.loaded) {
            SunLocation.place = runCatching {
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                if (prefs.contains(KEY_LATITUDE_TENTHS) && prefs.contains(KEY_LONGITUDE_TENTHS))
                    SunLocation.Place(prefs.getInt(KEY_LATITUDE_TENTHS, 0), prefs.getInt(KEY_LONGITUDE_TENTHS, 0))
                else
                    null
            }.getOrNull()
            SunLocation.loaded = true
        }
        val elapsed = SystemClock.elapsedRealtime()
        // A zero means no lookup yet. 600,000 ms is ten minutes of elapsedRealtime, which
        // wall-clock changes do not move.
        if (SunLocation.lastLookupElapsed == 0L || elapsed - SunLocation.lastLookupElapsed >= 600_000L) {
            // The time is stamped before the lookup, so a missing permission or fix also waits the
            // full ten minutes.
            SunLocation.lastLookupElapsed = elapsed
            lastKnownLocation(context)?.let { rememberPlace(context, it) }
        }
        val place = SunLocation.place ?: return null
        // Both offsets are in milliseconds. UTC+5:30 gives 19,800,000 / 60,000 = 330 minutes.
        val offsetMinutes = (now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)) / 60000
        val year = now.get(Calendar.YEAR)
        // Calendar.MONTH counts from 0, so January becomes 1 here.
        val month = now.get(Calendar.MONTH) + 1
        val dayOfMonth = now.get(Calendar.DAY_OF_MONTH)
        // Lists compare element by element, so a new date, place or offset misses the cache.
        val key = listOf(year, month, dayOfMonth, place.latitudeTenths, place.longitudeTenths, offsetMinutes)
        sunCache?.let { if (it.first == key) return it.second }
        val latitude = place.latitudeTenths / 10.0
        val longitude = place.longitudeTenths / 10.0

        // Julian day at 0h UT of the date (Gregorian calendar).
        var julianYear = year
        var julianMonth = month
        // January and February count as months 13 and 14 of the year before.
        if (julianMonth <= 2) {
            julianYear -= 1
            julianMonth += 12
        }
        val century = julianYear / 100
        // This is the Gregorian leap-day correction. A century value of 20 gives 2 - 20 + 5 = -13.
        val gregorian = 2 - century + century / 4
        val julianDay = floor(365.25 * (julianYear + 4716)) + floor(30.6001 * (julianMonth + 1)) +
            dayOfMonth + gregorian - 1524.5

        val rise = SunTimes.event(latitude, longitude, julianDay, offsetMinutes, true)
        val set = SunTimes.event(latitude, longitude, julianDay, offsetMinutes, false)
        val day: SunTimes.Day = if (rise != null && set != null) {
            SunTimes.Day.Normal(rise, set)
        } else {
            // No sunrise or sunset: the sun at local noon tells polar day from polar night.
            val declination = SunTimes.position((720.0 - offsetMinutes) / MINUTES_PER_DAY + julianDay).declination
            val hourAngleCos = SunTimes.hourAngleCos(latitude, declination)
            // Below -1 the sun stays up and above 1 it stays down. Any other value, NaN included,
            // counts as polar day only when latitude and declination share a sign.
            if (hourAngleCos < -1.0 || !(hourAngleCos > 1.0) && latitude * declination > 0.0)
                SunTimes.Day.PolarDay
            else
                SunTimes.Day.PolarNight
        }
        // Polar days are cached as well, so the fallback runs once per key.
        sunCache = key to day
        return day
    }

    /** The first last-known location among [SunLocation.PROVIDERS] the granted permission reaches. */
    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(context: Context): Location? {
        val fine = SunLocation.granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        if (!fine && !SunLocation.granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) return null
        val manager = runCatching {
            context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        }.getOrNull() ?: return null
        val providers = runCatching { manager.allProviders }.getOrNull() ?: return null
        // PROVIDERS is walked in order, and the first non-null fix wins.
        for (provider in SunLocation.PROVIDERS) {
            // Coarse permission alone only reaches the network provider.
            if (provider !in providers || !(fine || provider == LocationManager.NETWORK_PROVIDER)) continue
            val location = try {
                manager.getLastKnownLocation(provider)
            } catch (e: RuntimeException) {
                null
            }
            if (location != null) return location
        }
        return null
    }

    /** Keeps a plausible [location], rounded to a tenth of a degree, in memory and in prefs. */
    private fun rememberPlace(context: Context, location: Location) {
        val latitude = location.latitude
        val longitude = location.longitude
        // NaN, out-of-range values and exactly 0,0 are dropped. The stored place is then left as
        // it was.
        if (latitude.isNaN() || longitude.isNaN() || latitude !in -90.0..90.0 || longitude !in -180.0..180.0 ||
            (latitude == 0.0 && longitude == 0.0)) return
        // Rounding keeps one decimal, so 51.4779 becomes 515 tenths (51.5°).
        val latitudeTenths = (latitude * 10).roundToInt()
        val longitudeTenths = (longitude * 10).roundToInt()
        val place = SunLocation.Place(latitudeTenths, longitudeTenths)
        // This is marked loaded so a later prefs load cannot replace this fresher place.
        SunLocation.loaded = true
        // An unchanged place skips the prefs write and the log line.
        if (place == SunLocation.place) return
        SunLocation.place = place
        runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_LATITUDE_TENTHS, latitudeTenths)
                .putInt(KEY_LONGITUDE_TENTHS, longitudeTenths)
                .apply()
        }
        // The message carries no coordinates.
        Log.i("Appearance", "Place for sunrise/sunset updated (kept to 0.1\u00b0; not logged)")
    }

    /** Milliseconds until the next sunrise, sunset or clock boundary, kept between 1 and 30 seconds. */
    fun recheckDelayMillis(context: Context): Long {
        val now = Calendar.getInstance()
        // A fixed mode has no boundary to wait for.
        if (mode(context) != Mode.AUTO) return 30_000L
        val minute = minuteOfDay(now)
        val today = sunToday(context, now)
        val boundaries = when (today) {
            is SunTimes.Day.Normal -> listOf(
                sundialMinute(today.sunriseMinute), sundialMinute(today.sunsetMinute))
            else -> listOf(LIGHT_FROM_MINUTES, DARK_FROM_MINUTES)
        }
        // Midnight is always a candidate, so the list is never empty.
        val next = (boundaries.filter { it > minute } + MINUTES_PER_DAY).min()
        // Seconds and milliseconds already past are subtracted. At 10:00:20 with a boundary at
        // 10:30, this is 1,800,000 - 20,000 = 1,780,000 ms, which is then capped at 30,000.
        val millis = (next - minute) * 60_000L - (now.get(Calendar.SECOND) * 1000L + now.get(Calendar.MILLISECOND))
        // Half a second past the boundary, so the check lands on its far side.
        return (millis + 500L).coerceIn(1_000L, 30_000L)
    }

    fun minuteOfDay(now: Calendar): Int = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

    /** The system's `UiModeManager` night mode, or null if it cannot be read. */
    fun systemNightMode(context: Context): Int? =
        runCatching { (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.nightMode }
            .getOrNull()

    fun mode(context: Context): Mode {
        val raw = runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_APPEARANCE, null)
        }.getOrNull()
        // A missing, unreadable or unknown value falls back to AUTO.
        return Mode.values().firstOrNull { it.key == raw } ?: Mode.AUTO
    }

    /** Whether to render this moment dark. */
    fun isDark(context: Context): Boolean {
        // When [UiAppearance] handles the app, its answer is used as is.
        if (UiAppearance.handlesApp(context))
            return UiAppearance.isDark(context)
        val now = Calendar.getInstance()
        val currentMode = mode(context)
        return decide(
            mode = currentMode,
            uiMode = context.resources.configuration.uiMode,
            nightMode = systemNightMode(context),
            minuteOfDay = minuteOfDay(now),
            today = if (currentMode == Mode.AUTO) sunToday(context, now) else null,
        ).dark
    }

    /** An alert dialog builder themed light or dark as [UiAppearance.dialogDark] decides. */
    fun dialog(context: Context): AppearanceDialog {
        val dark = UiAppearance.dialogDark(context, Glass.current.dark)
        val theme = when {
            // This case is tested first, so a CLAIMED of 21 or more on an older SDK_INT never
            // reaches the Holo themes.
            RealApi.CLAIMED >= 21 && RealApi.SDK_INT < 21 ->
                if (dark) R.style.Theme_Xcertplay_Legacy_Dialog else R.style.Theme_Xcertplay_Legacy_Dialog_Light
            RealApi.SDK_INT >= 21 -> if (dark) R.style.Theme_Xcertplay_Dialog else R.style.Theme_Xcertplay_Dialog_Light
            else -> if (dark) AlertDialog.THEME_HOLO_DARK else AlertDialog.THEME_HOLO_LIGHT
        }
        return AppearanceDialog(context, theme)
    }

    fun bydPresent(context: Context): Boolean = bydPresent(
        presentationDisplays(context).map { it.name.orEmpty() })

    fun bydPresent(names: List<String>): Boolean {
        // A matching build fingerprint alone is enough, whatever the display names are.
        if (Build.FINGERPRINT == BYD_PRODUCTION_FINGERPRINT) return true
        return names.any { it.contains("fission_bg_XDJAScreenProjection") }
    }

    fun supportedSdk(): Boolean = RealApi.SDK_INT >= 21

    /** Presentation displays other than the default one. */
    fun presentationDisplays(context: Context): List<Display> {
        // DisplayManager and presentation categories start at API 17.
        if (RealApi.SDK_INT < 17) return emptyList()
        val manager = context.systemService(DisplayManager::class.java) ?: return emptyList()
        val displays = runCatching { manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).toList() }
            .getOrDefault(emptyList())
        // Display id 0 is the default display.
        return displays.filterNot { it.displayId == 0 }
    }

    fun candidates(context: Context): List<GenericClusterDisplay.Candidate> {
        if (!supportedSdk()) return emptyList()
        val displays = presentationDisplays(context)
        // When bydPresent holds, no display is offered.
        if (bydPresent(displays.map { it.name.orEmpty() })) return emptyList()
        // Sizes come from real metrics. Displays reporting zero width or height are dropped after
        // mapping.
        return displays.map { d ->
            val metrics = DisplayMetrics()
            d.getRealMetrics(metrics)
            GenericClusterDisplay.Candidate(
                d.displayId,
                d.name.orEmpty(),
                metrics.widthPixels,
                metrics.heightPixels,
                metrics.xdpi,
                metrics.densityDpi,
                d.rotation,
            )
        }.filter { it.width > 0 && it.height > 0 }
    }

    fun choice(context: Context): GenericClusterDisplay.Choice? {
        val appContext = context.applicationContext ?: context
        val prefs = appContext.getSharedPreferences("free_auto_cluster_display", Context.MODE_PRIVATE)
        // With no saved name there is no choice. A missing width or height reads as 0.
        val name = prefs.getString("name", null) ?: return null
        return GenericClusterDisplay.Choice(
            name,
            prefs.getInt("width", 0),
            prefs.getInt("height", 0),
        )
    }

    fun select(
        candidates: List<GenericClusterDisplay.Candidate>,
        choice: GenericClusterDisplay.Choice?,
    ): GenericClusterDisplay.Candidate? = when {
        candidates.isEmpty() -> null
        // With no saved choice, the first candidate is used.
        choice == null -> candidates.first()
        else -> {
            val byId = candidates.firstOrNull { it.matches(choice) }
            // If no candidate matches, a name counts only when exactly one candidate has it.
            // Ambiguous or absent names give null.
            byId ?: candidates.filter { it.name == choice.name }.singleOrNull()
        }
    }

    fun activityTheme(dark: Boolean): Int = when {
        RealApi.CLAIMED >= 21 && RealApi.SDK_INT < 21 -> if (dark) R.style.Theme_Xcertplay_Legacy else R.style.Theme_Xcertplay_Legacy_Light
        else -> if (dark) R.style.Theme_Xcertplay else R.style.Theme_Xcertplay_Light
    }

    /** Makes the dialog's text and button bars follow the app's layout direction. */
    fun followAppDirection(dialog: AlertDialog) {
        // Layout and text direction exist from API 17 on.
        if (RealApi.SDK_INT < 17) return
        dialog.window?.decorView?.let { hosted ->
            if (RealApi.SDK_INT >= 17 && hosted.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
                hosted.textDirection = View.TEXT_DIRECTION_ANY_RTL
        }
        val direction = dialog.context.resources.configuration.layoutDirection
        // Buttons can share one parent bar, so distinct() keeps each bar once. A bar's direction
        // is only set when it differs.
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .mapNotNull { dialog.getButton(it)?.parent as? View }
            .distinct()
            .forEach { bar -> if (bar.layoutDirection != direction) bar.layoutDirection = direction }
    }

    /**
     * The view of [activity] to take the focus back to once a presentation on another display
     * took it ([focused] true); null when there is nothing to take back.
     */
    fun candidateFor(activity: Activity, focused: Any?): View? =
        if (focused != true || activity.isFinishing) null
        else activity.window?.decorView?.let { it.findFocus() ?: it }

    /** Gives the focus back to [view] of [activity]. */
    fun retarget(activity: Activity, view: View) {
        if (!activity.isFinishing) view.requestFocus()
    }

    private const val BYD_PRODUCTION_FINGERPRINT =
        "BYD-AUTO/IVI/IVI:13/TP1A.220624.014/eng.build20260722.221155:user/release-keys"
}
