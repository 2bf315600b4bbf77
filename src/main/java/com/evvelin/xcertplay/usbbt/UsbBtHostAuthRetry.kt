/*
 * Counts attempts made so far and the time the next one is due.
 */
package com.evvelin.xcertplay.usbbt

class AuthRetry {
    var attempts: Int = 0
    var nextAt: Long = 0
}
