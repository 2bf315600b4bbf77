package com.evvelin.xcertplay.usbbt

import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * Asks the peer's SDP server which RFCOMM server channel serves [uuid] and
 * passes it (or null) to [onResult].
 */
class SdpRfcommChannelQuery(
    val uuid: UUID,
    val onResult: (Int?) -> Unit,
) : L2capService {
    override fun open(channel: L2capLayer.Channel): L2capChannelHandler {
        // transaction id of the request in flight
        var tid = 1
        val buf = ByteArrayOutputStream()
        var handled = false
        channel.write(searchAttributeRequest(tid, uuid, ByteArray(0)))
        return object : L2capChannelHandler {
            override fun onData(channel: L2capLayer.Channel, data: ByteArray) {
                if (handled) return
                // ServiceSearchAttributeResponse: id, tid, length, byte count, attribute bytes, continuation state
                if (data.size < 7 || data[0] != 0x07.toByte()) { deliver(null); return }
                val count = ((data[5].toInt() and 0xff) shl 8) or (data[6].toInt() and 0xff)
                if (7 + count >= data.size) { deliver(null); return }
                buf.write(data, 7, count)
                val contLen = data[7 + count].toInt() and 0xff
                if (contLen == 0) { deliver(findRfcommChannel(buf.toByteArray())); return }
                if (8 + count + contLen > data.size) { deliver(null); return }
                // partial answer: ask for the rest with the continuation state
                tid++
                channel.write(searchAttributeRequest(tid, uuid, data.copyOfRange(8 + count, 8 + count + contLen)))
            }
            override fun onClosed(channel: L2capLayer.Channel) { deliver(null) }

            // RFCOMM protocol UUID (UUID16 0x0003) followed by its uint8 server channel
            private fun findRfcommChannel(b: ByteArray): Int? {
                for (i in 0..b.size - 5) {
                    if (b[i] == 0x19.toByte() && b[i + 1] == 0x00.toByte() && b[i + 2] == 0x03.toByte()
                        && b[i + 3] == 0x08.toByte()
                    ) return b[i + 4].toInt() and 0xff
                }
                return null
            }
            private fun deliver(value: Int?) { if (!handled) { handled = true; onResult.invoke(value) } }
        }
    }
}
