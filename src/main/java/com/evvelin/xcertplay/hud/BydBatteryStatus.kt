package com.evvelin.xcertplay.hud

import android.content.Context
import android.os.SystemClock

/** The latest complete battery reading from the car, and when it arrived. */
object BydBatteryStatus {
    @Volatile
    var latest: BydBatteryReading? = null
        private set

    @Volatile
    var latestMillis: Long = 0L
        private set

    /** The context of the last reading, with which [poll] reads again. */
    @Volatile
    private var appContext: Context? = null

    fun accept(context: Context, reading: BydBatteryReading) {
        appContext = context.applicationContext ?: context
        latestMillis = SystemClock.elapsedRealtime()
        latest = reading
    }

    /** Reads the battery again over the car's shell and publishes it; null when it can't be read. */
    fun poll(): BydBatteryReading? {
        val context = appContext ?: return null
        return BydParcel.read { command: String -> BydParcel.shell.run(context, command) }?.also { accept(context, it) }
    }
}
