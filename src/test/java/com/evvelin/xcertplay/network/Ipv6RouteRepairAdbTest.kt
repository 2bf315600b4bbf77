package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LoopbackAdbDaemon
import java.io.File
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class Ipv6RouteRepairAdbTest {
    private val command = "ip -6 route replace fe80::/64 dev ap0"

    /**
     * The head unit's root shell (the su stand-in) refuses: the repair goes on through the local
     * adbd (the loopback stand-in on 5555), which runs as root, and the route command runs there.
     */
    @Test
    fun aRepairThatSuRefusesRunsThroughAdbAsRoot() {
        val app = RuntimeEnvironment.getApplication()
        val key = AdbKeys.load(app).public
        val suLog = File(System.getenv("SU_STAND_IN_LOG")!!)
        val suBefore = if (suLog.exists()) suLog.readLines().size else 0
        val root: (String) -> String = { c -> if (c == "id") "uid=0(root) gid=0(root)" else "FA_RC=0" }
        val report = HotspotIpv6Check.Report(HotspotIpv6Check.Result.MISSING_ROUTE, "ap0", true, "", true)
        LoopbackAdbDaemon(listOf(key), shell = root).start(5555).use { adbd ->
            val repair = HotspotIpv6Check.repair(app, report, false, null)!!
            assertEquals(Ipv6RouteRepair.Via.ADB_ROOT, repair.attempt.via)
            assertTrue(adbd.commands.toString(), adbd.commands.contains("$command table main; echo FA_RC=\$?"))
        }
        // su was asked first, with the same command.
        assertEquals(listOf("$command table main"), suLog.readLines().drop(suBefore).filter { it.startsWith("ip ") })
    }

    /** An adbd that is no root and has no su cannot run the route command. */
    @Test
    fun aShellAdbdWithoutSuCannot() {
        val app = RuntimeEnvironment.getApplication()
        val key = AdbKeys.load(app).public
        LoopbackAdbDaemon(listOf(key)).start().use { adbd ->
            val notes = ArrayList<String>()
            val tried = Ref.BooleanRef()
            assertNull(Ipv6RouteRepair.tryAdb({ Ipv6RouteRepair.openAdb(app, false, adbd.port) }, notes, tried, listOf(command), 33))
            assertTrue(notes.toString(), notes.contains("adbSu=none") && notes.contains("adbNms=unavailable"))
        }
    }
}
