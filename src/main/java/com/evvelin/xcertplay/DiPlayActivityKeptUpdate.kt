package com.evvelin.xcertplay

import com.evvelin.xcertplay.update.UpdateChecker
import java.io.File

class KeptUpdate(
    val available: UpdateChecker.Outcome.Available,
    val apk: File
) {
    /**
     * Volatile so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var waitingForUnknownSources: Boolean = false
}
