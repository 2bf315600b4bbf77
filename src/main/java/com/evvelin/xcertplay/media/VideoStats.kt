package com.evvelin.xcertplay.media

/**
 * What the link carries for video, across all screens: the decoders count the bytes they receive,
 * and [link] gives the rate of the last whole second ("unknown" before one has passed, or when no
 * video came for longer than a second).
 */
object VideoStats {
    private const val SECOND_NS = 1_000_000_000L

    private var windowStartNs = 0L
    private var windowBytes = 0L
    private var lastBytesPerSecond = -1L
    private var lastWindowEndNs = 0L

    /** Counts [bytes] of video received at [nowNs] (System.nanoTime). */
    @JvmStatic
    @Synchronized
    fun received(bytes: Int, nowNs: Long) {
        if (windowStartNs == 0L) {
            windowStartNs = nowNs
        } else if (nowNs - windowStartNs >= SECOND_NS) {
            val elapsed = nowNs - windowStartNs
            // A gap of several seconds spreads the bytes over the whole gap.
            lastBytesPerSecond = windowBytes * SECOND_NS / elapsed
            lastWindowEndNs = nowNs
            windowStartNs = nowNs
            windowBytes = 0L
        }
        windowBytes += bytes
    }

    /** The rate at [nowNs], for example "1250kB/s". */
    @JvmStatic
    @Synchronized
    fun link(nowNs: Long): String =
        if (lastBytesPerSecond < 0 || nowNs - lastWindowEndNs > 2 * SECOND_NS) "unknown"
        else "${lastBytesPerSecond / 1000}kB/s"

    @JvmStatic
    val link: String
        get() = link(System.nanoTime())
}
