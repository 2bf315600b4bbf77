package com.evvelin.xcertplay.network

import android.content.Context
import com.evvelin.xcertplay.compat.RealApi
import kotlin.jvm.internal.Ref

/**
 * The adb side of the IPv6 link-local route repair: runs one repair command as root through the
 * device's own adbd (root adbd, su in the adb shell, or the network_management service call), as
 * [Ipv6RouteRepair.tryAdb] does.
 */
object AdbRouteRepair {

    /** The local adbd port that [Ipv6RouteRepair.openAdb] dials. */
    private const val ADB_PORT = 5555

    /**
     * Runs [command] as root over adb. With [allowPrompt], the first call in this process may wait
     * for the user to approve the app's adb key; later calls do not ask again. Never throws: a
     * failure comes back as [Ipv6RouteRepair.Via.NONE] with what was seen.
     */
    @JvmStatic
    fun call(context: Context, command: String, allowPrompt: Boolean): Ipv6RouteRepair.Attempt {
        val notes = ArrayList<String>()
        val tried = Ref.BooleanRef()
        val prompt = allowPrompt && Ipv6RouteRepair.askedAdb.compareAndSet(false, true)
        return Ipv6RouteRepair.tryAdb(
            { Ipv6RouteRepair.openAdb(context.applicationContext ?: context, prompt, ADB_PORT) },
            notes,
            tried,
            listOf(command),
            RealApi.SDK_INT,
        ) ?: Ipv6RouteRepair.Attempt(Ipv6RouteRepair.Via.NONE, ok = false, tried = tried.element, notes.joinToString(" "))
    }
}
