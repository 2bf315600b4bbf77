/*
 * Checks which path viaSuThenAdb reports: su when su is available and done, otherwise the adb
 * result, and none when adb skips.
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkAdbPersistenceTest {
    @Test
    fun suIsTakenWhenItWorksOtherwiseAdbUnlessAdbHasNoWayIn() {
        val done = NetworkAdbPersistence.Result.Done("ok")
        val failed = NetworkAdbPersistence.Result.Failed("exit=1")
        val skipped = NetworkAdbPersistence.Result.Skipped
        assertEquals("su" to done, NetworkAdbPersistence.viaSuThenAdb(true, { done }, { failed }, { skipped }))
        assertEquals("adb" to done, NetworkAdbPersistence.viaSuThenAdb(true, { failed }, { done }, { skipped }))
        // With su unavailable, su is not taken even though it would succeed, and a failed adb
        // result is still returned as adb.
        assertEquals("adb" to failed, NetworkAdbPersistence.viaSuThenAdb(false, { done }, { failed }, { skipped }))
        assertEquals("none" to skipped, NetworkAdbPersistence.viaSuThenAdb(false, { done }, { skipped }, { skipped }))
    }
}
