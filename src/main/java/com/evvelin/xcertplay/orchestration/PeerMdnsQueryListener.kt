/*
 * Forwards each peer mDNS query, with its source address and names, to the controller along with
 * the generation captured at construction; both variants make the same call.
 */
package com.evvelin.xcertplay.orchestration

import java.net.InetAddress

class PeerMdnsQueryListener(
    val controller: CarPlayController,
    val generation: Int,
    val variant: Int,
) : (InetAddress, List<String>) -> Unit {

    override fun invoke(from: InetAddress, names: List<String>) {
        when (variant) {
            0 -> controller.notePeerMdnsQuery(generation, from, names)
            else -> controller.notePeerMdnsQuery(generation, from, names)
        }
    }
}
