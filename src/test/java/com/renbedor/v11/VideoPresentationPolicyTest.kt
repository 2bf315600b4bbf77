/*
 * Checks when video presentation opens and when a missing surface counts as waiting.
 */
package com.renbedor.v11

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoPresentationPolicyTest {
    @Test
    fun opensOnlyForAnOwnedSessionOnAFocusedHomeAndWaitsOnlyForSeenData() {
        // This baseline case opens; each case below changes one flag, and a false first flag or a
        // true second, third or sixth flag keeps it closed.
        assertTrue(VideoPresentationPolicy.shouldOpen(true, false, false, true, true, false, false))
        assertFalse(VideoPresentationPolicy.shouldOpen(false, false, false, true, true, false, false))
        assertFalse(VideoPresentationPolicy.shouldOpen(true, true, false, true, true, false, false))
        assertFalse(VideoPresentationPolicy.shouldOpen(true, false, true, true, true, false, false))
        assertFalse(VideoPresentationPolicy.shouldOpen(true, false, false, true, true, true, false))
        // Only NOSURFACE codes count, from either prefix, and only when the second argument is
        // true.
        assertTrue(VideoPresentationPolicy.waitingForSurface("WL-37-NOSURFACE", true))
        assertTrue(VideoPresentationPolicy.waitingForSurface("WD-23-NOSURFACE", true))
        assertFalse(VideoPresentationPolicy.waitingForSurface("WL-37-NOSURFACE", false))
        assertFalse(VideoPresentationPolicy.waitingForSurface("WL-12-TIMEOUT", true))
    }
}
