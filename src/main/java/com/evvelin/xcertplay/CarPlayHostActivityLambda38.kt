/*
 * Tells whether a timestamp is more than 120000 ms older than now.
 */
package com.evvelin.xcertplay

class CarPlayHostActivityLambda38(private val now: Long) : Function1<Long, Boolean> {
    override fun invoke(timestamp: Long): Boolean = now - timestamp > 120000L
}
