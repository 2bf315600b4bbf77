package com.evvelin.xcertplay.media

/** Function reference to [System.nanoTime]. */
internal object AcquireClock : () -> Any? {
    /**
     * Boxed Long from a monotonic clock with an arbitrary origin; only differences between
     * readings are meaningful.
     */
    override fun invoke(): Any = System.nanoTime()
}
