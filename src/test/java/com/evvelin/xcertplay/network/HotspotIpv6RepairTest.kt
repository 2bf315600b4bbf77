/*
 * Checks the parsers that find which routing table holds an interface's link-local route and which
 * table its rules look up. It also checks the order in which Ipv6RouteRepair.run tries root and
 * adb. Recording each path as it runs shows which ones ran.
 */
package com.evvelin.xcertplay.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class HotspotIpv6RepairTest {
    @Test
    fun routeAndRuleLinesGiveTheTablesOfTheInterface() {
        // A route line with no table word belongs to main. A local-type route, or a route on
        // another device, gives null.
        assertEquals("main", parseLinkLocalTable("fe80::/64 dev ap0 proto kernel metric 256 pref medium", "ap0"))
        assertEquals("local_network", parseLinkLocalTable("fe80::/64 dev ap0 table local_network proto static", "ap0"))
        assertNull(parseLinkLocalTable("local fe80::1 dev ap0 table local proto kernel", "ap0"))
        assertNull(parseLinkLocalTable("fe80::/64 dev wlan0 proto kernel", "ap0"))
        // The table after lookup counts only for a rule that names the interface by iif.
        assertEquals("local_network", parseActiveTable("21000: from all iif ap0 lookup local_network", "ap0"))
        assertNull(parseActiveTable("32000: from all unreachable", "ap0"))
    }

    @Test
    fun anAdbPathThatWorkedBeforeRunsFirstAndOnlyRouteCommandsRun() {
        val order = ArrayList<String>()
        val command = "ip -6 route replace fe80::/64 dev ap0 table local_network"
        // The remembered ADB_SU path runs first and succeeds, so su is never asked even though
        // root is available.
        val result = Ipv6RouteRepair.run(
            listOf(command),
            rootAvailable = true,
            runRoot = { order += "su"; Ipv6RouteRepair.RootRun(0, "") },
            runAdb = { order += "adb"; Ipv6RouteRepair.Attempt(Ipv6RouteRepair.Via.ADB_SU, ok = true, tried = true, "adbSu=su_-c") },
            via = Ipv6RouteRepair.Via.ADB_SU,
        )
        assertEquals(listOf("adb"), order)
        assertEquals(Ipv6RouteRepair.Via.ADB_SU, result.via)

        // A command joined to another after a semicolon is refused before either path runs, so
        // order stays unchanged and tried is false.
        val refused = Ipv6RouteRepair.run(
            listOf("$command; reboot"), true,
            { order += "su"; Ipv6RouteRepair.RootRun(0, "") },
            { order += "adb"; Ipv6RouteRepair.Attempt(Ipv6RouteRepair.Via.ADB_ROOT, true, true, "") },
            null,
        )
        assertEquals(Ipv6RouteRepair.Via.NONE, refused.via)
        assertFalse(refused.tried)
        assertEquals(listOf("adb"), order)
    }
}
