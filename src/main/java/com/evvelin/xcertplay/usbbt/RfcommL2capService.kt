/*
 * Creates an RfcommSession for each opened L2CAP channel, sending its frames through
 * channel.write. When connectTo is set, this side is the initiator: it records the target DLCI and
 * at once sends SABM on DLCI 0, then returns a handler built from the session.
 */
package com.evvelin.xcertplay.usbbt

import org.bouncycastle.math.ec.WNafUtil3

/** RFCOMM over each L2CAP channel. */
class RfcommL2capService(
    private val serverChannels: Set<Int>,
    private val onOpen: (RfcommDlc) -> Unit,
    internal val log: (String) -> Unit,
    private val connectTo: Int? = null
) : L2capService {
    override fun open(channel: L2capLayer.Channel): L2capChannelHandler {
        val initiator = connectTo != null
        val transmit: (ByteArray) -> Unit = { channel.write(it) }
        val session = RfcommSession(
            initiator,
            serverChannels,
            { channel.remoteMtu },
            transmit,
            onOpen,
            log
        )
        log("rfcomm: L2CAP channel open (peer MTU ${channel.remoteMtu}${if (connectTo != null) ", opened by this side" else ""})")
        connectTo?.let {
            // Open the peer's server channel right after bring-up.
            require(initiator) { "only the initiator opens channels" }
            val action = synchronized(session.lock) {
                // Server channel is masked to 5 bits and shifted, leaving the direction bit 0:
                // channel 3 gives DLCI 6.
                session.targetDlci = (it and 0x1F) shl 1
                RfcommFrames.build(
                    dlci = 0,
                    type = RfcommFrames.SABM,
                    credits = null,
                    cr = initiator,
                    pf = true
                )
            }
            log("rfcomm: opening the peer's server channel $it")
            transmit(action)
        }
        return WNafUtil3(session, this, 10, false)
    }
}
