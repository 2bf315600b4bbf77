/*
 * Runnable that calls a stored action and picks its error handling by variant: variant 4 runs it
 * while holding BydHudBridge.lock and logs any failure as a warning, unknown variants discard
 * every Throwable, and the rest let exceptions propagate.
 */
package com.evvelin.xcertplay

import android.util.Log
import com.evvelin.xcertplay.hud.BydHudBridge

internal class DiPlayActivityLambda133(private val action: () -> Any?, private val variant: Int) : Runnable {
    override fun run() {
        when (variant) {
            0 -> action.invoke()
            4 -> synchronized(BydHudBridge.lock) { runCatching { action.invoke() }.onFailure { Log.w("DiPlay-BYD-HUD", "gateway callback failed", it) } }
            1 -> action.invoke()
            2 -> action()
            3 -> action()
            // failures of this callback are deliberately ignored
            else -> try { action.invoke() } catch (e: Throwable) { }
        }
    }
}
