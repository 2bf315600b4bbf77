/*
 * Turns a picker's confirmed index into an action. Each constructor fills the shared untyped
 * fields. The rotation constructor keeps its kind, the choices and the current choice, and the
 * wireless constructor sets kind 0 with the mode names and the previous mode. invoke casts the
 * fields back according to kind.
 */
package com.evvelin.xcertplay

import com.evvelin.xcertplay.orchestration.WirelessHotspotMode

/**
 * What a picker's confirmed index does. Two constructors: (activity, choices, current, 1) tries a
 * screen rotation; (names, activity, previous) saves the wireless link.
 */
class DiPlayActivityLambda107 : (Int) -> Unit {
    private val kind: Int
    private val activity: DiPlayActivity
    private val first: Any?
    private val second: Any?

    constructor(activity: DiPlayActivity, choices: Array<ScreenRotation.Choice>, current: ScreenRotation.Choice, kind: Int) {
        this.kind = kind
        this.activity = activity
        first = choices
        second = current
    }

    constructor(names: List<String>, activity: DiPlayActivity, previous: WirelessHotspotMode) {
        kind = 0
        this.activity = activity
        first = names
        second = previous
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int) {
        // Any kind but 1 takes the wireless path; the picked name must match a WirelessHotspotMode
        // constant, since valueOf throws otherwise.
        when (kind) {
            1 -> activity.tryRotation((first as Array<ScreenRotation.Choice>)[index], second as ScreenRotation.Choice)
            else -> activity.chooseWifiLink(WirelessHotspotMode.valueOf((first as List<String>)[index]))
        }
    }
}
