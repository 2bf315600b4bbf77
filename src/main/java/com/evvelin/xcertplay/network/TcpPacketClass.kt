package com.evvelin.xcertplay.network

/** What an IPv6 datagram carries, as far as the route keeper tells packets apart. */
object TcpPacketClass {
    enum class Kind {
        TCP_SYN,
        TCP_SYN_ACK,
        TCP_RST,
        TCP_OTHER,
        ICMP6,
        OTHER,
    }
}
