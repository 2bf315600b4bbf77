package com.evvelin.xcertplay.media

/** Reads whether the car is parked: true or false, or null when the car does not tell. */
fun interface ParkedReader {
    fun read(): Boolean?
}
