package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LoopbackAdbDaemon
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

    @Test
    fun aRootAdbdRunsTheRouteCommandWhileAShellAdbdWithoutSuCannot() {
        val app = RuntimeEnvironment.getApplication()
        val key = AdbKeys.load(app).public
        val root: (String) -> String = { c -> if (c == "id") "uid=0(root) gid=0(root)" else "FA_RC=0" }
        LoopbackAdbDaemon(listOf(key), shell = root).start().use { adbd ->
            val attempt = Ipv6RouteRepair.tryAdb(
                { Ipv6RouteRepair.openAdb(app, false, adbd.port) }, ArrayList(), Ref.BooleanRef(), listOf(command), 33,
            )
            assertEquals(Ipv6RouteRepair.Via.ADB_ROOT, attempt?.via)
            assertTrue(adbd.commands.contains("$command; echo FA_RC=\$?"))
        }
        LoopbackAdbDaemon(listOf(key)).start().use { adbd ->
            val notes = ArrayList<String>()
            val tried = Ref.BooleanRef()
            assertNull(Ipv6RouteRepair.tryAdb({ Ipv6RouteRepair.openAdb(app, false, adbd.port) }, notes, tried, listOf(command), 33))
            assertTrue(notes.toString(), notes.contains("adbSu=none") && notes.contains("adbNms=unavailable"))
        }
    }
}
