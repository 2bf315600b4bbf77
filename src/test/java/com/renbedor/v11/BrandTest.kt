/*
 * Checks that Brand.product rewrites old product names to the current one, leaves the open-source
 * attribution and license lines unchanged, and passes null through.
 */
package com.renbedor.v11

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BrandTest {
    @Test
    fun oldNamesBecomeCarUpExceptInTheOpenSourceNotice() {
        assertEquals("CarUp and CarUp", Brand.product("Free CarPlay and FreePlay"))
        assertEquals("About CarUp", Brand.product("About Free Auto"))
        assertEquals("FreePlay 基于开源项目", Brand.product("FreePlay 基于开源项目"))
        assertEquals("FreePlay, GPL-3.0", Brand.product("FreePlay, GPL-3.0"))
        assertNull(Brand.product(null))
    }
}
