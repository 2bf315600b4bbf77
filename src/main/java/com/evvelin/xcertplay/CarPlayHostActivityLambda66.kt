/*
 * Shuts the activity down with the reason "Free Auto disconnect", passes callback on to shutdown,
 * and then finishes the activity. Both selector values take the same steps.
 */
package com.evvelin.xcertplay

class CarPlayHostActivityLambda66(
    @JvmField
    val activity: CarPlayHostActivity,
    @JvmField
    val callback: () -> Unit,
    private val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                activity.shutdown("Free Auto disconnect", callback)
                activity.finish()
            }
            else -> {
                activity.shutdown("Free Auto disconnect", callback)
                activity.finish()
            }
        }
    }
}
