/*
 * Checks which hotspot settings panel choose picks from its six inputs, including when the manual
 * panel wins over the permission and software panels.
 */
package com.renbedor.v11

import com.renbedor.v11.HotspotSettingsPolicy.Panel
import org.junit.Assert.assertEquals
import org.junit.Test

class HotspotSettingsPolicyTest {
    @Test
    fun manualBeforePermissionAndSoftwareFaultsFallBackToManual() {
        assertEquals(Panel.SOFTWARE, HotspotSettingsPolicy.choose(true, true, true, true, null, false))
        assertEquals(Panel.MANUAL, HotspotSettingsPolicy.choose(true, true, false, true, null, true))
        assertEquals(Panel.MANUAL, HotspotSettingsPolicy.choose(false, true, false, true, null, false))
        assertEquals(Panel.PERMISSION, HotspotSettingsPolicy.choose(true, true, false, false, null, false))
        // Only the fault code differs from the first case: a timeout fault falls back to manual,
        // while a busy fault keeps the software panel.
        assertEquals(Panel.MANUAL, HotspotSettingsPolicy.choose(true, true, true, true, "HS-05-TIMEOUT", false))
        assertEquals(Panel.SOFTWARE, HotspotSettingsPolicy.choose(true, true, true, true, "HS-02-BUSY", false))
        // With only the fourth flag false, the first case falls back to manual.
        assertEquals(Panel.MANUAL, HotspotSettingsPolicy.choose(true, true, true, false, null, false))
    }
}
