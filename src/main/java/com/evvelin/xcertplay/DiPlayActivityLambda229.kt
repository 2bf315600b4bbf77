/*
 * Deferred action with two behaviours chosen by constructor. Variant 0 shows the wireless link
 * picker for the given options and index, and on save passes the NIC names and previous hotspot
 * mode to DiPlayActivityLambda107. Variant 1 asks the AirPlay session for a video keyframe, but
 * only while its stream is still the one registered under its key.
 */
package com.evvelin.xcertplay

import com.carup.car.R
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.CarPlayMediaEngine
import com.evvelin.xcertplay.airplay.ScreenStream
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

internal class DiPlayActivityLambda229 : () -> Unit {
    /**
     * Only the constructors set this value, and invoke casts the untyped slots back according to
     * it, so what each slot holds depends on which constructor was used.
     */
    private val variant: Int
    private val first: Any?
    private val second: Any?
    private val code: Int
    private val fourth: Any?
    private val fifth: Any?

    constructor(code: Int, session: AirPlaySession, key: CarPlayMediaEngine.StreamKey, engine: CarPlayMediaEngine, stream: ScreenStream) {
        variant = 1
        first = engine
        second = key
        fourth = stream
        this.code = code
        fifth = session
    }

    constructor(activity: DiPlayActivity, section: List<ChoiceOption>, index: Int, listwifiNicNames: List<String>, prev: WirelessHotspotMode) {
        variant = 0
        first = activity
        second = section
        code = index
        fourth = listwifiNicNames
        fifth = prev
    }

    override fun invoke() {
        when (variant) {
            0 -> {
                val activity = first as DiPlayActivity
                val section = second as List<ChoiceOption>
                val index = code
                val listwifiNicNames = fourth as List<String>
                val prev = fifth as WirelessHotspotMode
                ChoiceDialog.show(
                    activity,
                    activity.getString(R.string.wireless_link_row),
                    section,
                    index,
                    activity.getString(R.string.save),
                    activity.getString(R.string.cancel),
                    onPositive = DiPlayActivityLambda107(listwifiNicNames, activity, prev)
                )
            }
            else -> {
                val engine = first as CarPlayMediaEngine
                val key = second as CarPlayMediaEngine.StreamKey
                val stream = fourth as ScreenStream
                val session = fifth as AirPlaySession
                // This is an identity check: if the stream was replaced or removed after this
                // action was created, no request is sent.
                if (engine.streams[key] === stream) {
                    // Code 111 adds a params map with a fixed uuid to the request; any other code
                    // sends the bare forceKeyFrame command.
                    val command: Map<String, Any> = if (code == 111) {
                        mapOf(
                            "type" to "forceKeyFrame",
                            "params" to mapOf("uuid" to "b7e6c5a0-2222-4000-8000-000000000002")
                        )
                    } else {
                        mapOf("type" to "forceKeyFrame")
                    }
                    val sent = session.sendCommand(command)
                    session.logDebug("Video recovery: requested keyframe sent=$sent")
                }
            }
        }
    }
}
