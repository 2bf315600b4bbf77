/*
 * Adapts a Kotlin no-argument function to View.OnClickListener: each click invokes the stored
 * function once.
 */
package com.evvelin.xcertplay

import android.view.View

/** Click listener that runs the given action. */
class DiPlayClickListener : View.OnClickListener {
    /**
     * Stored index; onClick switches on it, but every branch, else included, makes the same call,
     * so it never changes what a click does.
     */
    private val classId: Int
    private val function: Function0<Unit>

    constructor(function: Function0<Unit>, i: Int) {
        classId = i
        this.function = function
    }

    override fun onClick(view: View) {
        when (classId) {
            0 -> function.invoke()
            1 -> function.invoke()
            2 -> function.invoke()
            3 -> function.invoke()
            4 -> function.invoke()
            5 -> function.invoke()
            6 -> function.invoke()
            7 -> function.invoke()
            8 -> function.invoke()
            9 -> function.invoke()
            10 -> function.invoke()
            11 -> function.invoke()
            12 -> function.invoke()
            13 -> function.invoke()
            else -> function.invoke()
        }
    }
}
