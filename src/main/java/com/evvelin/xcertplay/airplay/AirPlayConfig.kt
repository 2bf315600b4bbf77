package com.evvelin.xcertplay.airplay

/** The receiver's advertised AirPlay identity: device id (MAC-style), model and source version. */
data class AirPlayConfig(
    val deviceId: String,
    val model: String,
    val sourceVersion: String,
)
