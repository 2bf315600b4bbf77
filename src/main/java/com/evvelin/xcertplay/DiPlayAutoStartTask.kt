/*
 * Handles a delayed auto-start step, and both kinds run the same code. It returns early if
 * auto-start is no longer waiting, the activity is destroyed, or a background session exists.
 * Otherwise it passes flag and delayMs to connectWhenRadiosReady.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.compat.isDestroyedCompat

internal class DiPlayAutoStartTask(
    private val target: DiPlayActivity,
    private val kind: Int,
    private val flag: Boolean,
    private val delayMs: Long
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
            if (!target.autoStartWaiting || target.isDestroyedCompat() ||
                CarPlayBackgroundSession.hasSession()) return
            target.connectWhenRadiosReady(flag, delayMs)
            }
            else -> {
            if (!target.autoStartWaiting || target.isDestroyedCompat() ||
                CarPlayBackgroundSession.hasSession()) return
            target.connectWhenRadiosReady(flag, delayMs)
            }
        }
    }
}
