package com.evvelin.xcertplay.airplay

/** Display values as they go into the AirPlay display dictionary. */
object AirPlayDisplaySettings {

    /**
     * The projection runs at 60 or 30 fps (the video load guard drops 60 to 30). Any other value
     * is sent as 30.
     */
    @JvmStatic
    fun sanitizeFps(fps: Int): Int = if (fps == 60 || fps == 30) fps else 30
}
