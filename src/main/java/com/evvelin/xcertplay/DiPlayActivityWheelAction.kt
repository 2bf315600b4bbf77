/*
 * Each instance is tied to one WheelAction and one code. Codes 0 and 2, and any other unknown
 * code, restart the wheel wizard for that action. Code 1 removes the action from the stored
 * QrBitmap map, installs the reloaded map into SteeringWheelKeys and then renders the screen
 * again.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.WheelAction

// Steering-wheel key actions of DiPlayActivity, chosen by classId: learn a key again or forget it.
class DiPlayActivityWheelAction(private val activity: DiPlayActivity, private val action: WheelAction, private val classId: Int) : () -> Unit {
    override fun invoke() {
        when (this.classId) {
            0 -> activity.startWheelWizard(this.action)
            1 -> {
                QrBitmap.save(activity, QrBitmap.load(activity).toMutableMap().apply { remove(this@DiPlayActivityWheelAction.action) })
                SteeringWheelKeys.install(QrBitmap.load(activity))
                activity.render()
            }
            2 -> activity.startWheelWizard(this.action)
            else -> activity.startWheelWizard(this.action)
        }
    }
}
