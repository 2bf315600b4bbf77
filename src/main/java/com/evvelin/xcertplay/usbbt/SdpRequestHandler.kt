package com.evvelin.xcertplay.usbbt

import org.bouncycastle.math.ec.WNafUtil3

/**
 * The SDP server on one L2CAP channel of PSM 1 (SdpL2capService opens one per channel). Each
 * request PDU is a 1-byte id, a 2-byte transaction id and a 2-byte parameter length, all big
 * endian. ServiceSearch (0x02), ServiceAttribute (0x04) and ServiceSearchAttribute (0x06) go to
 * the record server, which also keeps this channel's partly sent answer for continuation
 * requests. A request it cannot parse, or an unknown PDU, gets error 3 (invalid request syntax);
 * a continuation state it did not issue gets error 5 (invalid continuation state).
 */
class SdpRequestHandler(service: SdpL2capService) : L2capChannelHandler {
    @Suppress("UNCHECKED_CAST")
    private val server = WNafUtil3(service.records as ArrayList<SdpRecord>)

    override fun onData(channel: L2capLayer.Channel, payload: ByteArray) {
        // Answers are cut to the peer's MTU by the server's continuation.
        val reply = answer(payload, channel.remoteMtu) ?: return
        channel.write(reply)
    }

    /** The response PDU for [request]; null when it is too short to carry a transaction id. */
    fun answer(request: ByteArray, mtu: Int): ByteArray? {
        if (request.size < 5) return null
        val pdu = request[0].toInt() and 0xff
        val transactionId = WNafUtil3.u16BigEndian(1, request)
        val length = WNafUtil3.u16BigEndian(3, request)
        return try {
            // Bytes past the stated parameter length are ignored.
            if (request.size < 5 + length) throw Sdp.Malformed("parameter length")
            val params = request.copyOfRange(5, 5 + length)
            when (pdu) {
                0x02 -> server.serviceSearch(transactionId, params)
                0x04 -> server.serviceAttribute(transactionId, params, mtu)
                0x06 -> server.serviceSearchAttribute(transactionId, params, mtu)
                else -> WNafUtil3.error(transactionId, 3)
            }
        } catch (e: Sdp.Malformed) {
            WNafUtil3.error(transactionId, 3)
        } catch (e: SdpServer.ContinuationError) {
            WNafUtil3.error(transactionId, 5)
        }
    }

    override fun onClosed(channel: L2capLayer.Channel) {
        // The server and any partly sent answer go with this handler.
    }
}
