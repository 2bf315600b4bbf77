package com.evvelin.xcertplay.hud

import android.content.Context

/** The BYD outputs chosen in the settings (preferences `diplay_byd_outputs`). */
object BydOutputSettings {
    const val PREFS = "diplay_byd_outputs"

    /** Whether the car's battery level and range are passed to the iPhone (read over the car's ADB). */
    @JvmStatic
    fun batteryToIphone(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("battery_to_iphone", false)

    @JvmStatic
    fun setBatteryToIphone(context: Context, on: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("battery_to_iphone", on).apply()
    }
}
