/*
 * Adapts the controller's debug log to a plain message callback and always marks each message
 * urgent.
 */
package com.evvelin.xcertplay.orchestration

internal class DebugLogReference(private val controller: CarPlayController) : (String) -> Unit {
    override fun invoke(message: String) = controller.debugLog(message, urgent = true)
}
