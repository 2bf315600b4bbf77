package com.evvelin.xcertplay.network

/**
 * Shared /proc parsing for the diagnostics output.
 */
object TcpDiagnostics {

  private val WHITESPACE = Regex("\\s+")
  private fun splitWs(line: String): List<String> = line.trim().split(WHITESPACE)

  // kernel hex state → name; unknown codes pass through as the raw hex
  private val STATES = mapOf(
      "01" to "ESTABLISHED",
      "02" to "SYN_SENT",
      "03" to "SYN_RECV",
      "04" to "FIN_WAIT1",
      "05" to "FIN_WAIT2",
      "06" to "TIME_WAIT",
      "07" to "CLOSE",
      "08" to "CLOSE_WAIT",
      "09" to "LAST_ACK",
      "0A" to "LISTEN",
      "0B" to "CLOSING",
  )

  /** Socket-table summary for a local port, read from /proc/net/tcp and /proc/net/tcp6.
   *
   *  The first part counts the sockets on that local port by state ("none" if there
   *  are none). fromHotspot counts non-listening sockets whose remote end is
   *  link-local IPv6 or starts with [hotspotIp], keyed by local port and state.
   *  Returns "unavailable" if anything fails. */
  fun hotspotConnections(ifindex: Int, hotspotIp: String?): String =
      runCatching {
        // Ports appear in /proc as four uppercase hex digits, so 80 becomes "0050".
        val hexIp = String.format("%04X", ifindex)
        // TreeMaps keep the output sorted by key, so repeated summaries list entries in the same
        // order.
        val boundTo = java.util.TreeMap<String, Int>()
        val fromHotspot = java.util.TreeMap<String, Int>()
        for (path in listOf("/proc/net/tcp", "/proc/net/tcp6")) {
          // An unreadable table counts as empty, so a missing tcp6 still yields a summary; drop(1)
          // skips the header row.
          val lines = runCatching { java.io.File(path).readLines().drop(1) }.getOrDefault(emptyList())
          for (line in lines) {
            val cols = splitWs(line)
            if (cols.size < 4) continue
            // A local address with no colon gives an empty port, which matches no formatted port.
            val (localHex, localPort) = cols[1].split(":").let { it[0] to it.getOrElse(1) { "" } }
            val remoteHex = cols[2].substringBefore(':', cols[2])
            val state = STATES[cols[3]] ?: cols[3]
            if (localPort == hexIp) boundTo.merge(state, 1, Int::plus)
            // Non-LISTEN sockets whose remote end is link-local IPv6, or an IPv4
            // (plain or v4-mapped in tcp6) address starting with the hotspot prefix.
            if (localHex.isEmpty() || state == "LISTEN") continue
            val isHotspotPeer = when (remoteHex.length) {
              8 -> hotspotIp != null && ipv4(remoteHex).startsWith(hotspotIp)
              // tcp6 writes addresses as four byte-reversed 32-bit words, so fe80:: shows up as
              // "000080FE".
              32 -> remoteHex.startsWith("000080FE") ||
                  remoteHex.startsWith("0000FE80", ignoreCase = true) ||
                  (hotspotIp != null && remoteHex.startsWith("0000000000000000FFFF0000") &&
                      ipv4(remoteHex.takeLast(8)).startsWith(hotspotIp))
              else -> false
            }
            if (!isHotspotPeer) continue
            // A non-hex port throws here, and the whole summary then becomes "unavailable".
            fromHotspot.merge("${localPort.toInt(16)}:$state", 1, Int::plus)
          }
        }
        val counts = boundTo.entries.joinToString(",") { "${it.key}×${it.value}" }.ifEmpty { "none" }
        "port$ifindex=$counts fromHotspot=[${fromHotspot.entries.joinToString(",") { "${it.key}×${it.value}" }}]"
      }.getOrDefault("unavailable")

  /** Dotted form of a /proc IPv4 hex word (stored byte-reversed), followed by a trailing dot. */
  fun ipv4(h: String): String = (3 downTo 0).joinToString(".") {
    // Bytes are read from last to first: "0100A8C0" gives "192.168.0.1.".
    h.substring(it * 2, it * 2 + 2).toInt(16).toString()
  } + "."

  private val COUNTERS = listOf(
      "PassiveOpens", "ActiveOpens", "AttemptFails", "EstabResets", "OutRsts",
      "InErrs", "InSegs",
  )

  private val IPV6_COUNTERS = listOf(
      "Ip6InReceives", "Ip6InDiscards", "Ip6InNoRoutes", "Ip6InDelivers", "Ip6OutNoRoutes",
      "Icmp6InNeighborSolicits", "Icmp6OutNeighborAdvertisements", "Icmp6InNeighborAdvertisements",
      "Icmp6InEchos", "Icmp6OutEchoReplies",
  )

  fun snapshot(): Map<String, Long>? = runCatching {
    // The first "Tcp:" line holds the counter names and the second their values; drop(1) removes
    // the label, and values that aren't numbers are skipped.
    val lines = java.io.File("/proc/net/snmp").readLines().filter { it.startsWith("Tcp:") }
    // runCatching is inline, so this returns null from snapshot itself.
    if (lines.size < 2) return null
    val names = splitWs(lines[0])
    val values = splitWs(lines[1])
    names.drop(1).zip(values.drop(1)).mapNotNull { (n, v) -> v.toLongOrNull()?.let { n to it } }.toMap()
  }.getOrNull()

  fun snapshotIpv6(): Map<String, Long>? = runCatching {
    // Only lines with exactly a name and a numeric value are kept.
    java.io.File("/proc/net/snmp6").readLines()
        .mapNotNull { line -> splitWs(line).takeIf { it.size == 2 }?.let { it[0] to (it[1].toLongOrNull() ?: return@mapNotNull null) } }.toMap()
  }.getOrNull()

  /**
   * "noBaseline" means no baseline was given; "unavailable" means /proc could
   * not be read for the current sample.
   */
  fun delta(base: Map<String, Long>?): String {
    val now = snapshot() ?: return "unavailable"
    val b = base ?: return "noBaseline"
    // A counter missing from either map counts as 0.
    return COUNTERS.joinToString(" ") { k ->
      val d = (now[k] ?: 0L) - (b[k] ?: 0L)
      "$k=+$d"
    }
  }

  fun deltaIpv6(base: Map<String, Long>?): String {
    val now = snapshotIpv6() ?: return "unavailable"
    val b = base ?: return "noBaseline"
    return IPV6_COUNTERS.joinToString(" ") { k ->
      val d = (now[k] ?: 0L) - (b[k] ?: 0L)
      "$k=+$d"
    }
  }
}
