/*
 * Pushes Wi-Fi and reconnector progress into UsbBtReconnectMonitor through its synchronized
 * update, so each write is serialized and reaches listeners.
 */
package com.evvelin.xcertplay.usbbt

import android.os.SystemClock

/** Marks Wi-Fi as on; a fresh wait starts now and forgets the previous winner. */
internal fun markWifiOn(network: String?, nowMillis: Long) {
    // The winner is cleared only when no wait was running; an ongoing wait keeps its start time,
    // so a start of 1000 with now at 5000 stays 1000.
    UsbBtReconnectMonitor.update {
        copy(
            waitingSinceMillis = waitingSinceMillis ?: nowMillis,
            wifiOn = true,
            ssid = network,
            dongle = UsbBtDongleState.OK,
            wonBy = if (waitingSinceMillis == null) null else wonBy,
        )
    }
}

/**
 * Turns a relative delay into an absolute elapsedRealtime time: 2500 ms at 10000 gives 12500.
 */
internal fun UsbBtReconnector.reflect(nextPageInMs: Long) {
    UsbBtReconnectMonitor.update {
        copy(
            pages = this@reflect.pages,
            pagingNow = this@reflect.pagingNow,
            nextPageAtMillis = SystemClock.elapsedRealtime() + nextPageInMs,
        )
    }
}
