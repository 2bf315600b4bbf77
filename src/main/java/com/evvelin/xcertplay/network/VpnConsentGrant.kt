package com.evvelin.xcertplay.network

import android.content.Context
import com.evvelin.xcertplay.VpnConsentState
import com.evvelin.xcertplay.adb.AdbKeys
import com.evvelin.xcertplay.adb.LocalAdb

/**
 * Grants the app its own VPN consent (app op ACTIVATE_VPN) without the system dialog, once the
 * person confirmed it in the app: first through su, then through the head unit's own adbd. The
 * result says which way worked ("held", "su", "adb") or "none", with what was seen.
 */
object VpnConsentGrant {

    /** How the consent was obtained, and what the attempt saw. */
    data class Grant(val kind: String, val detail: String) {
        val granted: Boolean get() = kind != "none"
    }

    /** The local adbd port that [LocalAdb] dials. */
    private const val ADB_PORT = 5555

    private fun command(context: Context) = "appops set ${context.packageName} ACTIVATE_VPN allow"

    /** Blocks (su and adb calls): call off the main thread. */
    @JvmStatic
    fun grantConfirmed(context: Context): Grant {
        val app = context.applicationContext ?: context
        if (VpnConsentState.granted(app) == true) return Grant("held", "consent already held")
        val notes = ArrayList<String>()
        if (RootShell.available()) {
            val result = RootShell.run(listOf(command(app)), 10_000L)
            notes += "su: $result"
            if (result.ok && VpnConsentState.granted(app) != false) return Grant("su", result.toString())
        } else {
            notes += "su: none"
        }
        val adb = LocalAdb(AdbKeys.load(app), ADB_PORT, 2)
        try {
            val access = adb.connect(true)
            notes += "adb: $access"
            if (access == LocalAdb.Access.READY) {
                val out = adb.shell("${command(app)}; echo FA_RC=\$?")
                if (Ipv6RouteRepair.ranOk(out) && VpnConsentState.granted(app) != false) {
                    return Grant("adb", out?.lineSequence()?.firstOrNull { it.isNotBlank() && !it.startsWith("FA_RC=") } ?: "ok")
                }
                notes += "adb shell: ${out?.trim()?.take(200) ?: "no reply"}"
            }
        } finally {
            adb.close()
        }
        return Grant("none", notes.joinToString("; "))
    }
}
