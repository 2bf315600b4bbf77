/*
 * Kind 0 checks ADB access directly. Any other kind checks access only when battery-to-iPhone
 * output is on, and otherwise reapplies settings and reconnects.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.hud.BydOutputSettings

internal class DiPlayAdbAction(
    private val target: DiPlayActivity,
    private val kind: Int
) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> {
            target.checkAdbAccess(true, false)
            }
            else -> {
            if (BydOutputSettings.batteryToIphone(target)) {
                target.checkAdbAccess(true, true)
            } else target.applyAndReconnect("BYD outputs")
            }
        }
    }
}
