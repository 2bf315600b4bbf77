package com.evvelin.xcertplay.media

/**
 * Process-wide video link figure shown in each decoder stats line. Whoever carries the video
 * (the session's stream) sets [link]; until then it reads "unknown".
 */
object VideoStats {
    @Volatile
    @JvmField
    var link: Any = "unknown"
}
