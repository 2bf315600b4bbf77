/*
 * Reports, under the shared recovery lock, whether no-TCP retries are still below retryLimit. For
 * example, 2 retries against a limit of 3 gives true.
 */
package com.evvelin.xcertplay.orchestration

class NoTcpRetryCheck(
    val retryLimit: Int,
) : () -> Boolean {

    override fun invoke(): Boolean {
        val recovery = WirelessNoTcpRecovery.shared
        return synchronized(recovery) {
            recovery.retries < retryLimit
        }
    }
}
