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

    fun accept(context: Context, reading: BydBatteryReading) {
        latestMillis = SystemClock.elapsedRealtime()
        latest = reading
    }
}
