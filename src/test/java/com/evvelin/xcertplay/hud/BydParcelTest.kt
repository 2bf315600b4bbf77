/*
 * Checks BydParcel's two conversions. One reads the value from the text of a service call reply,
 * and the other maps a BydAppleManeuver to a BydClusterFrame.
 */
package com.evvelin.xcertplay.hud

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BydParcelTest {
    @Test
    fun serviceCallReplyValue() {
        // The second hex word is read as a signed 32-bit int, so 0000002a gives 42 and ffffffff
        // gives -1.
        assertEquals(42, BydParcel.value("Result: Parcel(00000000 0000002a   '........')"))
        assertEquals(-1, BydParcel.value("Result: Parcel(00000000 ffffffff   '........')"))
        // A non-zero first word is an error reply.
        assertNull(BydParcel.value("Result: Parcel(ffffffc8 00000000   '........')"))
        // A null reply also yields null.
        assertNull(BydParcel.value(null))
    }

    @Test
    fun maneuverToClusterFrame() {
        val left = BydParcel.from(BydAppleManeuver(-5, 30, 0, "Main St", 60L, 1200L, null))
        assertEquals(BydClusterFrame(11, 3, 0, 1200, 60, "Main St"), left)
        assertEquals(17, BydParcel.from(BydAppleManeuver(100, 30, 1, "", null, null, null)).icon)
        // With these inputs, totalRemaining comes out as -1.
        assertEquals(-1, BydParcel.from(BydAppleManeuver(100, 2, 0, "", null, null, null)).totalRemaining)
    }
}
