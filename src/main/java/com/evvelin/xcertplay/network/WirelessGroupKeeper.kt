package com.evvelin.xcertplay.network

import android.util.Log

/** Where the Wi-Fi Direct group's diagnostic lines go (the shared keeper logs them). */
class WirelessGroupKeeper private constructor(private val tag: String) {

    /** Logs one group line. */
    val log: (String) -> Unit = { line -> Log.i(tag, line) }

    companion object {
        @JvmField
        val shared = WirelessGroupKeeper("CarUp-Wireless")
    }
}
