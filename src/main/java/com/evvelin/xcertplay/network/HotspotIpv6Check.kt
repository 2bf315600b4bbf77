/*
 * Checks whether the hotspot interface has an IPv6 fe80::/64 route that its policy routing
 * actually uses, and can try to add one. run picks the first UP interface, trying the caller's
 * interface before the fixed AP list. It stops early on disable_ipv6, a missing link-local address
 * or unreadable data. It then matches link-local route tables against the interface's rule tables,
 * or scans /proc/net/ipv6_route below API 21. repair turns a MISSING_ROUTE report into validated
 * ip commands for Ipv6RouteRepair and re-runs run on the same interface.
 */
package com.evvelin.xcertplay.network

import android.content.Context
import com.evvelin.xcertplay.compat.RealApi
import java.io.File
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * 热点接口 IPv6 本地链路路由诊断。
 *
 * 优先只读执行 `ip -6 route show table all` / `ip -6 rule show`；
 * 旧系统改为读取 `/proc/net/ipv6_route`。
 */
object HotspotIpv6Check {

    /** 候选 AP 接口，按顺序取第一个处于 UP 的接口。 */
    val AP_INTERFACES = listOf("ap0", "softap0", "swlan0", "wlan1", "wlan0")

    /** `ip` 路由类型关键字。 */
    val ROUTE_TYPES = setOf(
        "unicast", "local", "broadcast", "multicast", "unreachable",
        "prohibit", "blackhole", "throw", "anycast",
    )

    /**
     * UNKNOWN means route or rule data could not be read; NO_INTERFACE means no candidate was UP.
     */
    enum class Result { OK, MISSING_ROUTE, IPV6_DISABLED, NO_LINK_LOCAL, NO_INTERFACE, UNKNOWN }

    /** 一次检查的诊断结论。 */
    class Report(
        @JvmField val result: Result,
        /** 实际命中的 AP 接口；null 表示没扫到 UP 接口 */
        val interfaceName: String?,
        /** 热点是否开启：true 开启 / false 关闭 / null 读不出来 */
        val hotspotOn: Boolean?,
        /** 仅供日志的补充上下文。 */
        val detail: String,
        /** 命中的接口是否就是调用方传入的接口。 */
        val serving: Boolean,
    ) {
        /** 热点开着或接口正在服务，且结果属于路由 / IPv6 故障。 */
        val blocksCarPlay: Boolean
            get() = (hotspotOn == true || serving) && result in setOf(
                Result.MISSING_ROUTE, Result.IPV6_DISABLED, Result.NO_LINK_LOCAL
            )

        override fun toString(): String {
            val iface = interfaceName ?: "none"
            val servingTag = if (serving) " serving=true" else ""
            val tail = if (detail.isNotEmpty()) " $detail" else ""
            return "result=$result iface=$iface hotspotOn=$hotspotOn$servingTag$tail"
        }
    }

    /** 修复尝试的结果；尝试过修复时 report 为重新诊断的结论。 */
    class Repair(@JvmField val report: Report, @JvmField val attempt: Ipv6RouteRepair.Attempt)

    fun run(context: Context, ownedIf: String? = null): Report {
        val hotspotOn = SystemHotspotProbe.isOnOrStarting(context)
        val candidates = listOfNotNull(ownedIf) + AP_INTERFACES

        /**
         * A lookup error counts as down; with no UP candidate the report has no interface and
         * serving is false.
         */
        val iface = candidates.firstOrNull { name ->
            try { NetworkInterface.getByName(name)?.isUp == true } catch (_: Throwable) { false }
        } ?: return Report(Result.NO_INTERFACE, null, hotspotOn, detail = "", serving = false)
        /**
         * serving is true only when the owned interface itself was chosen, not a fallback AP name.
         */
        val serving = iface == ownedIf

        /**
         * An unreadable flag file counts as enabled, so the check continues.
         */
        if (readText("/proc/sys/net/ipv6/conf/$iface/disable_ipv6")?.trim() == "1") {
            return Report(Result.IPV6_DISABLED, iface, hotspotOn, "disable_ipv6=1", serving = serving)
        }

        /**
         * A null lookup throws here and is caught, giving NO_LINK_LOCAL.
         */
        val hasLinkLocal = try {
            Collections.list(NetworkInterface.getByName(iface).inetAddresses)
                .any { it is Inet6Address && it.isLinkLocalAddress }
        } catch (_: Throwable) { false }
        if (!hasLinkLocal) return Report(Result.NO_LINK_LOCAL, iface, hotspotOn, "", serving = serving)

        if (RealApi.SDK_INT < 21) {
            val text = readText("/proc/net/ipv6_route")
            val ok = text?.lineSequence()?.any { line ->
                val fields = line.trim().split(Regex("\\s+"))
                // Matches a fe80::/64 entry: the destination starts with the fe80 prefix, the
                // prefix-length field is hex 40 (64), and the device field equals iface.
                fields.size >= 10 &&
                    fields[0].startsWith("fe80000000000000") &&
                    fields[1] == "40" &&
                    fields[9] == iface
            }
            // ok is null only when the file could not be read.
            return when (ok) {
                true -> Report(Result.OK, iface, hotspotOn, "table=main(single)", serving = serving)
                false -> Report(Result.MISSING_ROUTE, iface, hotspotOn,
                    "table=main(single) route=missing", serving = serving)
                else -> Report(Result.UNKNOWN, iface, hotspotOn, "routes=unreadable", serving = serving)
            }
        }

        val routesText = runIp("-6", "route", "show", "table", "all")
            ?: return Report(Result.UNKNOWN, iface, hotspotOn, "routes=unreadable", serving = serving)
        val rulesText = runIp("-6", "rule", "show")
            ?: return Report(Result.UNKNOWN, iface, hotspotOn, "rules=unreadable", serving = serving)
        /**
         * Table names come from each route line for this interface, and duplicates collapse in the
         * set.
         */
        val linkLocalTables = routesText.lineSequence().mapNotNull {
            parseLinkLocalTable(it, iface)
        }.toSet()
        val ruleTables = rulesText.lineSequence().mapNotNull {
            parseActiveTable(it, iface)
        }.toSet()
        /**
         * With no rules for the interface, main is assumed, though the detail still prints none.
         * Example: route in table 1012 and rules naming 1012 give OK, while rules naming only 1013
         * give MISSING_ROUTE.
         */
        val activeTables = ruleTables.ifEmpty { setOf("main") }
        val ok = linkLocalTables.any { it in activeTables }
        val tables = linkLocalTables.joinToString(",").ifEmpty { "none" }
        val active = ruleTables.joinToString(",").ifEmpty { "none" }
        return Report(
            if (ok) Result.OK else Result.MISSING_ROUTE,
            iface,
            hotspotOn,
            "linkLocalRouteTables=$tables ifaceRuleTables=$active",
            serving = serving,
        )
    }

    /**
     * 仅对 MISSING_ROUTE 的接口补 `fe80::/64` 路由；实际尝试过修复时对同一接口重新诊断。
     */
    fun repair(
        context: Context,
        report: Report,
        allowPrompt: Boolean,
        via: Ipv6RouteRepair.Via?,
    ): Repair? {
        val iface = report.interfaceName ?: return null
        // Any other result, or no interface, returns null without running anything.
        if (report.result != Result.MISSING_ROUTE) return null
        val plan = (if (RealApi.SDK_INT < 21) {
            repairCommands(iface, emptySet(), legacy = true)
        } else {
            // Unreadable rules become an empty set, which repairCommands treats as main.
            val rules = runIp("-6", "rule", "show").orEmpty()
            val tables = rules.lineSequence()
                .mapNotNull { parseActiveTable(it, iface) }
                .toSet()
            repairCommands(iface, tables, legacy = false)
        }) ?: return null
        val result = Ipv6RouteRepair.run(
            commands = plan,
            rootAvailable = RootShell.available(),
            runRoot = { command ->
                RootShell.run(
                    command = command,
                    timeoutSeconds = Ipv6RouteRepair.COMMAND_TIMEOUT_SECONDS,
                    maxOutputBytes = Ipv6RouteRepair.MAX_OUTPUT_BYTES,
                ).let { Ipv6RouteRepair.RootRun(it.exitCode, it.output) }
            },
            runAdb = { command ->
                AdbRouteRepair.call(context, command, allowPrompt)
            },
            via = via,
        )
        // Passing iface as the owned interface makes the re-check probe it first, so serving
        // becomes true if it is still UP; if nothing was tried, the old report is reused.
        val after = if (result.tried) run(context, iface) else report
        return Repair(after, result)
    }

    private const val LINK_DESTINATION = "fe80::/64"

    /**
     * 只放行合法的接口名与表名；旧系统只下发不带 `table` 的单条路由，
     * 其余按策略表逐表补路由，无策略表时按 main 处理。
     */
    internal fun repairCommands(iface: String, activeTables: Set<String>, legacy: Boolean): List<String>? {
        // Names must be 1 to 32 letters, digits, underscores, dots or hyphens, because they are
        // interpolated into the command strings.
        val ifaceRe = Regex("[A-Za-z0-9_.-]{1,32}")
        if (!ifaceRe.matches(iface)) return null
        if (legacy) return listOf("ip -6 route replace $LINK_DESTINATION dev $iface")
        // Invalid table names are dropped, and null is returned if none remain. Example: {"1012",
        // "a b"} yields one command for table 1012.
        val tables = activeTables.ifEmpty { setOf("main") }.filter { ifaceRe.matches(it) }
        return tables.takeIf { it.isNotEmpty() }
            ?.map { "ip -6 route replace $LINK_DESTINATION dev $iface table $it" }
    }

    /**
     * Any read failure, such as a missing file or denied access, returns null.
     */
    fun readText(path: String): String? =
        try {
            File(path).readText()
        } catch (_: Throwable) {
            null
        }

    /** 执行 `ip`；失败、非零退出或输出为空时返回 null。 */
    fun runIp(vararg args: String): String? = try {
        // Uses the first executable known path, otherwise leaves ip to PATH lookup.
        val bin = listOf("/system/bin/ip", "/sbin/ip", "ip").firstOrNull { candidate ->
            candidate == "ip" || File(candidate).canExecute()
        } ?: "ip"
        val proc = ProcessBuilder(listOf(bin) + args).redirectErrorStream(true).start()
        try {
            try { proc.outputStream.close() } catch (_: Throwable) {}
            // Output, with stderr merged in, is read to end of stream before waiting.
            val out = proc.inputStream.bufferedReader().use { it.readText() }
            // The timed wait is used only on API 26 and up; if the process is still running,
            // exitValue throws and the outer catch returns null.
            if (RealApi.SDK_INT >= 26) proc.waitFor(3, TimeUnit.SECONDS)
            else proc.waitFor()
            if (proc.exitValue() == 0 && out.isNotBlank()) out else null
        } finally {
            proc.destroy()
        }
    } catch (_: Throwable) { null }
}
