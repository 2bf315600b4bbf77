/*
 * Checks that a P2pResetRequiredException, handled as a plain IOException, has a message that
 * starts with the recovery tag and a space.
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class P2pResetRequiredExceptionTest {
    @Test
    fun theResetReasonCarriesTheRecoveryTagThatTheVisibleReasonStrips() {
        val failure: IOException = P2pResetRequiredException()
        assertTrue(failure.message!!.startsWith("[WIFI_P2P_RECOVERY] "))
    }
}
