package com.evvelin.xcertplay

import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.orchestration.CarPlayController

/**
 * A callback handed to the iAP2 control clients; [classId] picks the body. 23 receives each frame
 * the tunneled (wireless) control loop does not handle itself, and records it in the controller's
 * debug log.
 */
class MediaKeysCallback(val classId: Int, val controller: CarPlayController) : (Iap2Frame) -> Unit {
    override fun invoke(frame: Iap2Frame) {
        when (classId) {
            23 -> controller.debugLog(
                "wireless iap2 rx=0x" + frame.messageId.toString(16).padStart(4, '0') + " bytes=" + frame.payload.size,
                true,
            )
            else -> throw IllegalStateException("MediaKeysCallback has no body for id $classId")
        }
    }
}
