/*
 * Wraps a callback so that calls are dropped once the activity is finishing.
 */
package com.evvelin.xcertplay

class CarPlayHostActivityLambda52(private val activity: CarPlayHostActivity, private val function: (Boolean, Map<*, *>) -> Unit) :
    (Boolean, Map<*, *>) -> Unit {
    override fun invoke(phase: Boolean, grants: Map<*, *>) {
        if (!activity.isFinishing) {
            function.invoke(phase, grants)
        }
    }
}
