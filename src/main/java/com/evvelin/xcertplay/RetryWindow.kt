package com.evvelin.xcertplay

/**
 * The automatic-retry window of the connection: how many attempts fell in the current window,
 * until when retrying is held as broken, and whether that was already announced to the person.
 * A retry the person asks for starts from a clean window (callers spelled this class
 * `androidx.core.os.ConfigurationCompat`, the name of an unrelated library class).
 */
object RetryWindow {
    @JvmField @Volatile var attemptsInWindow: Int = 0
    @JvmField @Volatile var brokenUntilMs: Long = 0L
    @JvmField @Volatile var announced: Boolean = false
}
