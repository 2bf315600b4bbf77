package com.evvelin.xcertplay.transport

/** A control run's timeoutMillis that means "until the channel closes". */
const val NO_TIMEOUT_MILLIS: Long = Long.MAX_VALUE

/**
 * The one time budget of a control run, shared by identification, authentication, the setup sends
 * and the loop. [unlimited] runs have 60 s to authenticate, then a fresh 30 s for every step
 * (UsbBluetoothHci.remainingMillis holds the rule).
 */
class Iap2ControlDeadline(
    val timeoutMillis: Long,
    val clockNanos: () -> Long = System::nanoTime,
) {
    val startedNanos: Long = clockNanos()

    val unlimited: Boolean = timeoutMillis == NO_TIMEOUT_MILLIS

    /** Set once the phone has accepted the MFi authentication. */
    @Volatile
    var authenticated = false

    /** Milliseconds left, at most 30 000; 0 once the budget is spent. */
    fun remainingMillis(): Long = UsbBluetoothHci.remainingMillis(this)

    /** Like [remainingMillis], but a spent budget throws. */
    fun requireRemaining(): Long = UsbBluetoothHci.requireRemaining(this)
}
