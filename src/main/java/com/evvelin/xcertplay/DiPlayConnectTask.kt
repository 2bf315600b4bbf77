/*
 * Starts a connection. Kind 0 connects at once with no lifecycle check. Other kinds first confirm
 * the activity is still alive and clear the cancelled iPhone progress.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.compat.isDestroyedCompat

internal class DiPlayConnectTask(
    private val target: DiPlayActivity,
    private val kind: Int,
    private val flag: Boolean
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> target.connect(flag, true)
            else -> {
                if (!target.isFinishing && !target.isDestroyedCompat()) {
                    // Forget the cancelled iPhone state before starting again.
                    ConnectionProgress.clearIphoneAfterCancel()
                    target.connect(flag, false)
                }
            }
        }
    }
}
