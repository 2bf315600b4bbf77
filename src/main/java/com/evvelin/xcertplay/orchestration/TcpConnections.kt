package com.evvelin.xcertplay.orchestration

/**
 * A snapshot of the kernel's TCP counters as [com.evvelin.xcertplay.network.TcpDiagnostics.snapshot]
 * reads them (counter name to value), or null when they could not be read.
 */
typealias TcpConnections = Map<String, Long>?
