/*
 * Sends a requestSiri command to an AirPlay session, with siriAction 2 when pressed and 3 when
 * released.
 */
package com.evvelin.xcertplay.orchestration

import com.evvelin.xcertplay.airplay.AirPlaySession

class SiriRequest(
    val pressed: Boolean,
) : (AirPlaySession) -> Unit {

    override fun invoke(session: AirPlaySession) {
        val siriAction = if (pressed) 2 else 3
        // linkedMapOf keeps the insertion order, so type comes before params in the command map.
        session.sendCommand(
            linkedMapOf(
                "type" to "requestSiri",
                "params" to linkedMapOf("siriAction" to siriAction),
            ),
        )
    }
}
