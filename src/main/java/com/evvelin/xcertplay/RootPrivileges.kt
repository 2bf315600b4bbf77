package com.evvelin.xcertplay

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.Ipv6RouteRepair
import com.evvelin.xcertplay.network.NetworkAdbPersistence
import com.evvelin.xcertplay.network.RootShell
import java.io.File
import java.util.concurrent.TimeUnit

/** What superuser privileges are available to [probe]'s caller. */
@Suppress("unused")
object RootPrivileges {
    enum class Grant { GRANTED, DENIED, NOT_PROBED, NO_SU }

    /**
     * The best local-ADB entry point reachable.
     * - [ROOT] adb shell already runs as root.
     * - [SU] adb shell reaches root through `su`.
     * - [SHELL] plain adb shell, no root reachable through it.
     * - [NOT_APPROVED] the daemon has not approved this client.
     * - [OFF] the local daemon could not be reached.
     * - [TLS_ONLY] the daemon answers but does not support this client's connection.
     */
    enum class Adb { ROOT, SU, SHELL, NOT_APPROVED, OFF, TLS_ONLY }

    class Snapshot(
        val suPath: String?,
        val rootTool: String?,
        val grant: Grant,
        /** Always `null` from [probe]. */
        val rootIp: Boolean?,
        val buildType: String?,
        val buildTags: String?,
        val debuggable: String?,
        val secure: String?,
        /** The `adb_enabled` setting; `null` when it could not be read. */
        val adbSetting: Boolean?,
        /** `init.svc.adbd`. */
        val adbdState: String?,
        /** `sys.usb.config`, else `persist.sys.usb.config`. */
        val usbConfig: String?,
        /** `service.adb.tcp.port` or `persist.adb.tcp.port`, skipping `-1` and `0`. */
        val tcpPort: String?,
        /** Access reported by the local ADB link; `null` if it could not be opened. */
        val adbAccess: LocalAdb.Access?,
        /** Which adb-shell path is open. */
        val adb: Adb,
        val selinux: String?
    ) {
        /** One-line summary of the probed capabilities. */
        val caps: String get() {
            val su = when (grant) {
                Grant.GRANTED -> "su:granted"
                Grant.DENIED -> "su:denied"
                Grant.NOT_PROBED -> "su:unprobed"
                Grant.NO_SU -> "none"
            }
            val shell = when (adb) {
                Adb.ROOT -> "root"
                Adb.SU -> "su"
                Adb.SHELL -> "shell"
                Adb.NOT_APPROVED -> "notapproved"
                Adb.OFF -> "off"
                Adb.TLS_ONLY -> "tls"
            }
            // Example: "root=none adb=off build=user selinux=Enforcing".
            return "root=$su adb=$shell build=${buildType ?: "?"} selinux=${selinux ?: "?"}"
        }

        /** Repair paths to try, in order. */
        internal val repairPaths: List<Ipv6RouteRepair.Via> get() = buildList {
            // NOT_PROBED still counts as usable, and probe never asks su for a grant, so an
            // existing su binary always puts SU first.
            if (suPath != null && grant != Grant.DENIED && grant != Grant.NO_SU) add(Ipv6RouteRepair.Via.SU)
            if (adb == Adb.ROOT) add(Ipv6RouteRepair.Via.ADB_ROOT)
            if (adb == Adb.SU) add(Ipv6RouteRepair.Via.ADB_SU)
            // A plain shell is only offered on API 24 through 28.
            if (adb == Adb.SHELL && RealApi.SDK_INT in 24..28)
                add(Ipv6RouteRepair.Via.ADB_NMS)
        }
    }

    val ROOT_TOOLS = listOf(
        "com.topjohnwu.magisk" to "Magisk",
        "eu.chainfire.supersu" to "SuperSU",
        "com.koushikdutta.superuser" to "Superuser (Koush)",
        "com.noshufou.android.su" to "Superuser (ChainsDD)"
    )

    internal fun adbState(access: LocalAdb.Access, shell: ((String) -> String?)?): Adb = when (access) {
        LocalAdb.Access.NOT_APPROVED -> Adb.NOT_APPROVED
        LocalAdb.Access.UNREACHABLE -> Adb.OFF
        LocalAdb.Access.UNSUPPORTED -> Adb.TLS_ONLY
        LocalAdb.Access.READY -> when {
            // READY without a shell function cannot be tested further and stays SHELL.
            shell == null -> Adb.SHELL
            // A shell already running as root is checked before looking for a su form, so ROOT
            // wins over SU.
            Ipv6RouteRepair.isRoot(shell("id")) -> Adb.ROOT
            Ipv6RouteRepair.suForm(shell) != null -> Adb.SU
            else -> Adb.SHELL
        }
    }

    fun probe(context: Context): Snapshot {
        val app = context.applicationContext
        val su = RootShell.suPath()
        // The first installed package in list order is reported; getPackageInfo throws for a
        // missing one.
        val tool = ROOT_TOOLS.firstOrNull {
            try { app.packageManager.getPackageInfo(it.first, 0); true } catch (_: Throwable) { false }
        }?.second
        val grant = when {
            su == null -> Grant.NO_SU
            else -> Grant.NOT_PROBED
        }

        val adbSetting = try {
            val g = if (RealApi.SDK_INT >= 17)
                Settings.Global.getInt(app.contentResolver, "adb_enabled", -1)
            else
                Settings.Secure.getInt(app.contentResolver, "adb_enabled", -1)
            // -1 marks a missing setting and gives null; only 1 counts as enabled.
            if (g < 0) null else g == 1
        } catch (_: Throwable) { null }

        val usb = listOf("sys.usb.config", "persist.sys.usb.config").mapNotNull { property(it) }.firstOrNull()
        val port = listOf("service.adb.tcp.port", "persist.adb.tcp.port")
            .mapNotNull { property(it) }.firstOrNull { it != "-1" && it != "0" }

        // Ask the local ADB daemon which shell access it grants.
        var access: LocalAdb.Access? = null
        var adb = Adb.OFF
        val link = try { Ipv6RouteRepair.openAdb(app, false, NetworkAdbPersistence.PORT) } catch (_: Throwable) { null }
        if (link != null) {
            try {
                val linkAccess = link.access
                access = linkAccess
                // If this throws after access was read, access stays set while adb stays OFF.
                adb = adbState(linkAccess, link.shell)
            } catch (_: Throwable) {
            } finally {
                try { link.close() } catch (_: Throwable) {}
            }
        }

        val enforce = try { File("/sys/fs/selinux/enforce").readText() } catch (_: Throwable) { null }
        // getenforce only runs when the enforce file cannot be read.
        val getenforce = if (enforce == null) runCommand("getenforce") else null
        val selinux = when (enforce?.trim()) {
            "1" -> "Enforcing"
            "0" -> "Permissive"
            else -> getenforce?.trim()?.takeIf { it == "Enforcing" || it == "Permissive" || it == "Disabled" }
        } ?: if (RealApi.SDK_INT < 18 && enforce == null) "Disabled" else null // no SELinux before API 18

        return Snapshot(
            suPath = su, rootTool = tool, grant = grant, rootIp = null,
            buildType = Build.TYPE.takeIf { it.isNotBlank() } ?: property("ro.build.type"),
            buildTags = Build.TAGS?.takeIf { it.isNotBlank() } ?: property("ro.build.tags"),
            debuggable = property("ro.debuggable"),
            secure = property("ro.secure"),
            adbSetting = adbSetting,
            adbdState = property("init.svc.adbd"),
            usbConfig = usb,
            tcpPort = port,
            adbAccess = access,
            adb = adb,
            selinux = selinux
        )
    }

    /** Reads a system property through `SystemProperties`, falling back to `getprop`; blank is `null`. */
    fun property(key: String): String? {
        val v = try {
            // SystemProperties.get returns an empty string for an unset key, so getprop only runs
            // when the reflective call itself fails; blanks from either path become null below.
            @Suppress("PrivateApi")
            (Class.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, key) as? String)
        } catch (_: Throwable) { null }
            ?: runCommand("getprop", key)
        return v?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun runCommand(vararg cmd: String): String? = try {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // Closing stdin keeps a command that reads input from waiting on it.
        try { p.outputStream.close() } catch (_: Throwable) {}
        try {
            // The output is read to the end before waiting, so a full pipe cannot stall the child;
            // stderr is merged into it.
            val s = p.inputStream.bufferedReader().use { it.readText() }
            // The timed waitFor needs API 26; older releases wait without a limit.
            if (RealApi.SDK_INT >= 26) p.waitFor(2, TimeUnit.SECONDS) else p.waitFor()
            s
        } finally {
            // Runs on every path, even after a timeout; any failure makes the whole call return
            // null.
            p.destroy()
        }
    } catch (_: Throwable) { null }
}
