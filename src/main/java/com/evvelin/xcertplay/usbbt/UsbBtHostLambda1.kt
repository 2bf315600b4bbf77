package com.evvelin.xcertplay.usbbt

import kotlin.jvm.functions.Function1

// Matches entries against the handle of a DisconnectionComplete event:
// [classId] 0 tests keys ending in ":handle", any other value tests pairs keyed by handle.
internal class UsbBtHostLambda1(
    private val complete: HciEvent.DisconnectionComplete,
    private val classId: Int,
) : Function1<Any?, Boolean> {

    /**
     * Case 0 expects a String key, other cases a Pair with a Number first; the ":" prefix keeps
     * handle 12 from matching "x:112".
     */
    override fun invoke(param: Any?): Boolean {
        return when (classId) {
            0 -> (param as String).endsWith(":${complete.handle}")
            else -> ((param as Pair<*, *>).first as Number).toInt() == complete.handle
        }
    }
}
