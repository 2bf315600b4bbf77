package com.evvelin.xcertplay.airplay

/**
 * The second CarPlay screen on the car's instrument cluster: what it shows, how large its stream
 * is on a plain (generic) cluster display, and the range of the marker offsets.
 */
object CarPlayClusterDisplay {
    /** What the cluster screen shows (prefs `xcertplay_airplay` / `cluster_content`). */
    enum class Content { MAP, INSTRUMENTS }

    /** The scales (percent of the cluster display) that the settings offer; 83 is the default. */
    @JvmField val scalePresets: List<Int> = listOf(50, 67, 75, 83, 90, 100)

    /** The marker offset steps, left/right and up/down. */
    @JvmField val horizontalSteps: IntRange = -10..10
    @JvmField val verticalSteps: IntRange = -10..10

    /**
     * The stream size for a generic cluster display of [width] x [height] at [percent]: both sides
     * scaled, rounded down to even numbers (the video codecs need them), at least 2.
     */
    @JvmStatic
    fun genericStreamSize(width: Int, height: Int, percent: Int): Pair<Int, Int> {
        val p = percent.coerceIn(1, 100)
        val w = (width.toLong() * p / 100).toInt() and 1.inv()
        val h = (height.toLong() * p / 100).toInt() and 1.inv()
        return Pair(w.coerceAtLeast(2), h.coerceAtLeast(2))
    }
}
