package com.evvelin.xcertplay.network

/**
 * Line parsers for `ip -6 route show table all` and `ip -6 rule show`, used by [HotspotIpv6Check].
 */

/**
 * The table of a unicast `fe80::/64` route on [iface] in one route line ("main" when the line
 * names no table), or null for any other line. A leading type other than `unicast` (for example
 * `local` or `multicast`) does not carry link-local traffic.
 */
internal fun parseLinkLocalTable(line: String, iface: String): String? {
    val words = line.trim().split(Regex("\\s+"))
    val type = words.firstOrNull()?.takeIf { it in HotspotIpv6Check.ROUTE_TYPES }
    if (type != null && type != "unicast") return null
    val route = if (type != null) words.drop(1) else words
    if (route.firstOrNull() != "fe80::/64") return null
    if (valueAfter(route, "dev") != iface) return null
    return valueAfter(route, "table") ?: "main"
}

/**
 * The table that one rule line looks up when the rule names [iface] as its `iif` or `oif`
 * (for example "11000: from all iif wlan0 lookup local_network"), or null.
 */
internal fun parseActiveTable(line: String, iface: String): String? {
    val words = line.trim().split(Regex("\\s+"))
    if (valueAfter(words, "iif") != iface && valueAfter(words, "oif") != iface) return null
    return valueAfter(words, "lookup") ?: valueAfter(words, "table")
}

/** The word after the first [key] in [words], or null. */
private fun valueAfter(words: List<String>, key: String): String? =
    words.indexOf(key).takeIf { it >= 0 }?.let { words.getOrNull(it + 1) }
