/*
 * Implements the signaling side of L2CAP on top of a per-handle byte sink. onFrame reads each
 * incoming frame's length and CID, sends CID 1 to the signaling parser and hands other CIDs to the
 * Channel stored in `channels`. Channels come either from a peer's Connection Request for a PSM
 * found in `services`, or from connect(), which parks an Outgoing entry until the matching
 * Connection Response arrives. A channel opens only after both configuration directions finish,
 * when maybeOpened asks the service for a handler. Every outgoing frame leaves through `send`, and
 * peer bookkeeping (SDP request counts, requested and refused PSMs) goes to observer.host.
 */
package com.evvelin.xcertplay.usbbt

import java.io.ByteArrayOutputStream

/**
 * Minimal L2CAP signaling: accepts connections for registered PSMs, negotiates
 * the MTU option, and rejects commands it does not understand.
 *
 * Channels are keyed by (connection handle, LOCAL CID), since dynamic CIDs are
 * allocated independently on each link.
 */
class L2capLayer(
    private val services: Map<Int, L2capService>,
    private val observer: L2capObserver,
    private val send: (Int, ByteArray) -> Unit,
) {

    /**
     * State of one channel on one link. Identity stays fixed, while the MTU, configuration flags
     * and handler change as signaling proceeds.
     */
    inner class Channel(
        val handle: Int,
        val psm: Int,
        val localCid: Int,
        val remoteCid: Int,
    ) {
        /**
         * Starts at 672, the L2CAP default, and is replaced only when the peer's Configure Request
         * carries an MTU option. write() uses it to bound outgoing SDUs.
         */
        var remoteMtu = 672
        var localConfigured = false
        var remoteConfigured = false
        var handler: L2capChannelHandler? = null
        var service: L2capService? = null

        /**
         * Frames the payload as payload length, then the peer's CID, then the bytes, each 16-bit
         * field built by HciCommands.le16. Payloads over remoteMtu throw IllegalArgumentException
         * instead of being split.
         */
        fun write(payload: ByteArray) {
            require(payload.size <= remoteMtu) { "SDU larger than the peer's MTU" }
            send(
                handle,
                HciCommands.le16(payload.size) + HciCommands.le16(remoteCid) + payload,
            )
        }

        /**
         * Only asks the peer to disconnect, with the remote CID as destination and the local CID
         * as source. The channel stays in `channels` until the Disconnection Response arrives and
         * onSignaling removes it.
         */
        fun close() {
            sendSignal(
                handle,
                HciCommands.le16(remoteCid) + HciCommands.le16(localCid),
                CODE_DISCONNECTION_REQUEST,
            )
        }
    }

    /**
     * A connect() whose Connection Request is out and unanswered. onFailed gets the peer's
     * non-success result, or NO_RESOURCES when no local CID was free.
     */
    class Outgoing(
        val handle: Int,
        val psm: Int,
        val service: L2capService?,
        val onFailed: (Int) -> Unit,
    )

    /**
     * Both maps use key(handle, localCid), e.g. handle 0x0040 with CID 0x0041 gives 0x400041. A
     * CID reserved by a pending connect() therefore also blocks allocateCid.
     */
    internal val channels = HashMap<Long, Channel>()
    internal val outgoing = HashMap<Long, Outgoing>()
    /**
     * One cursor is shared by all links, so CIDs rise across handles and wrap from 0xFFFF back to
     * 0x0040, the first dynamic CID.
     */
    private var nextCid = 0x0040
    /**
     * Identifier for requests this side starts. It cycles 1..0xFF and never uses 0.
     */
    private var nextIdentifier = 1

    /**
     * Reserves the local CID before sending, so the later Connection Response can be matched
     * through `outgoing` by (handle, localCid). The request body is PSM, then our CID as source.
     */
    fun connect(handle: Int, psm: Int, service: L2capService?, onFailed: (Int) -> Unit) {
        val localCid = allocateCid(handle)
        if (localCid == null) {
            onFailed(L2CAP_CONN_REFUSED_NO_RESOURCES)
            return
        }
        outgoing[key(handle, localCid)] = Outgoing(handle, psm, service, onFailed)
        sendSignal(handle, HciCommands.le16(psm) + HciCommands.le16(localCid), CODE_CONNECTION_REQUEST)
    }

    /**
     * Frames shorter than their 4-byte header or than their stated length are dropped silently.
     * Bytes past the stated length are cut off by copyOfRange.
     */
    fun onFrame(handle: Int, frame: ByteArray) {
        if (frame.size < 4) return
        val length = u16(0, frame)
        val cid = u16(2, frame)
        if (frame.size < 4 + length) return
        val payload = frame.copyOfRange(4, 4 + length)
        when {
            cid == CID_SIGNALING -> onSignaling(handle, payload)
            else -> {
                val channel = channels[key(handle, cid)] ?: return // unknown CID: ignored
                // Every data frame on an SDP-PSM channel adds one to the peer's sdpRequests, and
                // only when the handle maps to a known address.
                if (channel.psm == SDP_PSM) {
                    // Data on an SDP channel is recorded on the peer.
                    val addr = observer.host.connections[handle]
                    if (addr != null) {
                        observer.host.setPeer(addr) { it.copy(sdpRequests = it.sdpRequests + 1) }
                    }
                }
                // A channel still being configured has no handler, so its data is dropped.
                channel.handler?.onData(channel, payload)
            }
        }
    }

    /** Command Reject with reason "command not understood". */
    private fun reject(handle: Int, identifier: Int) {
        reply(handle, CODE_COMMAND_REJECT, HciCommands.le16(COMMAND_NOT_UNDERSTOOD), identifier)
    }

    /**
     * One signaling frame may hold several commands, each with code, identifier, 16-bit length and
     * body. The loop works through them in order. A command running past the end is rejected and
     * ends the frame, and fewer than 4 leftover bytes are ignored.
     */
    private fun onSignaling(handle: Int, data: ByteArray) {
        var offset = 0
        while (offset + 4 <= data.size) {
            val code = data[offset].toInt() and 0xFF
            val identifier = data[offset + 1].toInt() and 0xFF
            val length = u16(offset + 2, data)
            if (offset + 4 + length > data.size) {
                reject(handle, identifier)
                return
            }
            val body = data.copyOfRange(offset + 4, offset + 4 + length)
            offset += 4 + length
            when (code) {
                // Responses to requests this layer does not track are accepted and ignored.
                CODE_COMMAND_REJECT, CODE_ECHO_RESPONSE, CODE_INFORMATION_RESPONSE -> Unit
                CODE_CONNECTION_REQUEST -> {
                    // The request body is PSM then the peer's source CID. A body under 4 bytes is
                    // rejected, and the loop goes on to the next command.
                    if (body.size < 4) { reject(handle, identifier); continue }
                    val psm = u16(0, body)
                    val remoteCid = u16(2, body)
                    val service = services[psm]
                    // Record on the peer whether the requested PSM was accepted.
                    val verdict = rememberPsm(psm, opened = service != null)
                    observer.host.connections[handle]?.let { observer.host.setPeer(it, verdict) }
                    // Every refusal below answers with destination CID 0, the peer's CID echoed,
                    // the result code and status 0.
                    if (service == null) {
                        reply(
                            handle, CODE_CONNECTION_RESPONSE,
                            HciCommands.le16(0) + HciCommands.le16(remoteCid) +
                                HciCommands.le16(L2CAP_CONN_REFUSED_PSM) + HciCommands.le16(0),
                            identifier,
                        )
                        continue
                    }
                    // The source CID must be dynamic and not already in use on this link.
                    if (remoteCid < 0x0040 ||
                        channels.values.any { it.handle == handle && it.remoteCid == remoteCid }
                    ) {
                        reply(
                            handle, CODE_CONNECTION_RESPONSE,
                            HciCommands.le16(0) + HciCommands.le16(remoteCid) +
                                HciCommands.le16(L2CAP_CONN_REFUSED_INVALID_SOURCE_CID) + HciCommands.le16(0),
                            identifier,
                        )
                        continue
                    }
                    val localCid = allocateCid(handle)
                    if (localCid == null) {
                        reply(
                            handle, CODE_CONNECTION_RESPONSE,
                            HciCommands.le16(0) + HciCommands.le16(remoteCid) +
                                HciCommands.le16(L2CAP_CONN_REFUSED_NO_RESOURCES) + HciCommands.le16(0),
                            identifier,
                        )
                        continue
                    }
                    // The channel gets no service here, so maybeOpened falls back to
                    // services[psm].
                    val channel = Channel(handle, psm, localCid, remoteCid)
                    channels[key(handle, localCid)] = channel
                    reply(
                        handle, CODE_CONNECTION_RESPONSE,
                        HciCommands.le16(localCid) + HciCommands.le16(remoteCid) +
                            HciCommands.le16(L2CAP_CONN_SUCCESS) + HciCommands.le16(0),
                        identifier,
                    )
                    // Send our own configuration request, without options.
                    sendSignal(
                        handle,
                        HciCommands.le16(remoteCid) + HciCommands.le16(0),
                        CODE_CONFIGURE_REQUEST,
                    )
                }
                CODE_CONNECTION_RESPONSE -> {
                    // A response is never rejected: a short body, or one whose local CID has no
                    // pending connect(), is skipped.
                    if (body.size < 8) continue
                    val remoteCid = u16(0, body)
                    val localCid = u16(2, body)
                    val result = u16(4, body)
                    val key = key(handle, localCid)
                    val pending = outgoing[key] ?: continue
                    when (result) {
                        // The pending entry becomes a full channel under the same key, and our
                        // options-free Configure Request starts the local configuration direction.
                        L2CAP_CONN_SUCCESS -> {
                            outgoing.remove(key)
                            val channel = Channel(handle, pending.psm, localCid, remoteCid)
                            channel.service = pending.service
                            channels[key] = channel
                            sendSignal(
                                handle,
                                HciCommands.le16(remoteCid) + HciCommands.le16(0),
                                CODE_CONFIGURE_REQUEST,
                            )
                        }
                        L2CAP_CONN_PENDING -> Unit // still negotiating; wait for the next response
                        else -> {
                            outgoing.remove(key)
                            // The CID is freed by removing the entry before the caller hears of
                            // the failure.
                            pending.onFailed(result)
                        }
                    }
                }
                // Body is destination CID (ours), flags, then options. A Command Reject with
                // reason invalid CID, carrying that CID and 0, answers an unknown CID.
                CODE_CONFIGURE_REQUEST -> {
                    if (body.size < 4) { reject(handle, identifier); continue }
                    val localCid = u16(0, body)
                    val flags = u16(2, body)
                    val options = body.copyOfRange(4, body.size)
                    val channel = channels[key(handle, localCid)]
                    if (channel == null) {
                        reply(
                            handle, CODE_COMMAND_REJECT,
                            HciCommands.le16(COMMAND_INVALID_CID) + HciCommands.le16(localCid) + HciCommands.le16(0),
                            identifier,
                        )
                        continue
                    }
                    val remoteCid = channel.remoteCid
                    // Unknown options without the hint bit are sent back as
                    // Unknown Options; a mode other than basic is refused.
                    val answers = ByteArrayOutputStream()
                    var refused = false
                    var i = 0
                    // Each option is type, length, value. A truncated option stops parsing, but
                    // earlier options stay applied.
                    while (i + 2 <= options.size) {
                        val opt = options[i].toInt() and 0xFF
                        val optLen = options[i + 1].toInt() and 0xFF
                        if (i + 2 + optLen > options.size) break
                        // Masking with 0x7F drops the hint bit, so hinted and unhinted forms of a
                        // known option are treated alike.
                        when (opt and 0x7F) {
                            0x01 -> if (optLen >= 2) {
                                // MTU values under 48 are raised to 48. A peer offering 23 gets
                                // remoteMtu 48, and one offering 1024 gets 1024.
                                channel.remoteMtu = maxOf(48, u16(i + 2, options))
                            }
                            0x02, 0x03 -> Unit // flush timeout, QoS: accepted as sent
                            0x04 -> {
                                if (optLen >= 1 && options[i + 2].toInt() and 0xFF != 0) {
                                    refused = true // we support basic mode only
                                }
                            }
                            else -> if (opt and 0x80 == 0) {
                                // Copies the whole option, type and length bytes included, so the
                                // peer sees exactly what was not understood.
                                answers.write(options, i, optLen + 2)
                            }
                        }
                        i += 2 + optLen
                    }
                    // Unknown options take priority over a refused mode, yet any MTU parsed
                    // earlier has already been stored on the channel.
                    if (answers.size() > 0) {
                        reply(
                            handle, CODE_CONFIGURE_RESPONSE,
                            HciCommands.le16(remoteCid) + HciCommands.le16(0) +
                                HciCommands.le16(CONFIG_UNKNOWN_OPTIONS) + answers.toByteArray(),
                            identifier,
                        )
                        continue
                    }
                    if (refused) {
                        // Answer with a Retransmission and Flow Control option set to basic mode.
                        reply(
                            handle, CODE_CONFIGURE_RESPONSE,
                            HciCommands.le16(remoteCid) + HciCommands.le16(0) +
                                HciCommands.le16(CONFIG_UNACCEPTABLE_PARAMETERS) +
                                (byteArrayOf(0x04, 0x09) + ByteArray(9)),
                            identifier,
                        )
                    } else {
                        // The continuation bit of the request is echoed in the response flags.
                        reply(
                            handle, CODE_CONFIGURE_RESPONSE,
                            HciCommands.le16(remoteCid) + HciCommands.le16(flags and 0x01) +
                                HciCommands.le16(CONFIG_SUCCESS),
                            identifier,
                        )
                        // A continuation request does not complete the configuration.
                        if (flags and 0x01 == 0) {
                            channel.remoteConfigured = true
                            // Called here and after our own request succeeds, so whichever
                            // direction finishes second opens the channel.
                            maybeOpened(channel)
                        }
                    }
                }
                CODE_CONFIGURE_RESPONSE -> {
                    // Body is source CID (ours), flags, result. Short bodies and unknown CIDs are
                    // skipped, and the flags are not checked.
                    if (body.size < 6) continue
                    val localCid = u16(0, body)
                    val result = u16(4, body)
                    val channel = channels[key(handle, localCid)] ?: continue
                    if (result == CONFIG_SUCCESS) {
                        channel.localConfigured = true
                        maybeOpened(channel)
                    } else {
                        // Any non-success result tears the channel down, with no new configuration
                        // attempt.
                        channel.close()
                    }
                }
                CODE_DISCONNECTION_REQUEST -> {
                    // Destination is our local CID and source must equal the stored remote CID, or
                    // the request is rejected with both CIDs echoed.
                    if (body.size < 4) { reject(handle, identifier); continue }
                    val destCid = u16(0, body)
                    val srcCid = u16(2, body)
                    val channel = channels[key(handle, destCid)]
                    if (channel == null || channel.remoteCid != srcCid) {
                        reply(
                            handle, CODE_COMMAND_REJECT,
                            HciCommands.le16(COMMAND_INVALID_CID) + HciCommands.le16(destCid) +
                                HciCommands.le16(srcCid),
                            identifier,
                        )
                        continue
                    }
                    reply(
                        handle, CODE_DISCONNECTION_RESPONSE,
                        HciCommands.le16(destCid) + HciCommands.le16(srcCid),
                        identifier,
                    )
                    // Reply first, then remove. onClosed fires only if a handler was ever
                    // attached.
                    channels.remove(key(handle, destCid))?.let { it.handler?.onClosed(it) }
                }
                CODE_DISCONNECTION_RESPONSE -> {
                    if (body.size < 4) continue
                    // The source field at offset 2 holds our CID, because close() put the local
                    // CID there.
                    val localCid = u16(2, body)
                    channels.remove(key(handle, localCid))?.let { it.handler?.onClosed(it) }
                }
                // The echo body goes back unchanged under the peer's identifier.
                CODE_ECHO_REQUEST -> reply(handle, CODE_ECHO_RESPONSE, body, identifier)
                CODE_INFORMATION_REQUEST -> {
                    // Each answer is the info type, a 16-bit result (0 success, 1 not supported),
                    // then the value.
                    if (body.size < 2) { reject(handle, identifier); continue }
                    // Connectionless MTU, extended features and fixed channels
                    // are answered; other types are reported as not supported.
                    val infoType = u16(0, body)
                    when (infoType) {
                        // Connectionless MTU is given as 672.
                        0x0001 -> reply(
                            handle, CODE_INFORMATION_RESPONSE,
                            HciCommands.le16(infoType) + HciCommands.le16(0x0000) + HciCommands.le16(672),
                            identifier,
                        )
                        // The extended feature mask advertises fixed channel support only.
                        0x0002 -> reply(
                            handle, CODE_INFORMATION_RESPONSE,
                            HciCommands.le16(infoType) + HciCommands.le16(0x0000) +
                                le32(FEAT_FIXED_CHANNELS),
                            identifier,
                        )
                        // Fixed channels take 8 bytes. The low word marks the signaling channel
                        // and the high word is zero.
                        0x0003 -> reply(
                            handle, CODE_INFORMATION_RESPONSE,
                            HciCommands.le16(infoType) + HciCommands.le16(0x0000) +
                                le32(FIXED_CHANNEL_SIGNALING) +
                                le32(0x00000000),
                            identifier,
                        )
                        else -> reply(
                            handle, CODE_INFORMATION_RESPONSE,
                            HciCommands.le16(infoType) + HciCommands.le16(0x0001),
                            identifier,
                        )
                    }
                }
                else -> reject(handle, identifier)
            }
        }
    }

    /**
     * Runs only once both configuration flags are set and no handler exists, so the service is
     * opened at most once per channel. An outgoing channel uses the service passed to connect(),
     * and others use the registry.
     */
    private fun maybeOpened(channel: Channel) {
        if (!channel.localConfigured || !channel.remoteConfigured || channel.handler != null) return
        val service = channel.service ?: services[channel.psm]
        channel.handler = service?.open(channel)
        // Without a handler the channel cannot be served.
        if (channel.handler == null) channel.close()
    }

    /**
     * Starts at nextCid and tries up to 0xFFFF - 0x0040 candidates, advancing the shared cursor
     * each time. It returns the first CID not used on this handle by a channel or pending
     * connect(), or null when every try is taken.
     */
    private fun allocateCid(handle: Int): Int? {
        repeat(0xFFFF - 0x0040) {
            val cid = nextCid
            nextCid = if (nextCid >= 0xFFFF) 0x0040 else nextCid + 1
            val key = key(handle, cid)
            if (!channels.containsKey(key) && !outgoing.containsKey(key)) return cid
        }
        return null
    }

    /**
     * Answers keep the peer's identifier so the peer can pair them with its request. The command
     * goes out on the signaling CID inside a length and CID header.
     */
    private fun reply(handle: Int, code: Int, data: ByteArray, identifier: Int) {
        val signal = byteArrayOf(code.toByte(), identifier.toByte()) + HciCommands.le16(data.size) + data
        send(handle, HciCommands.le16(signal.size) + HciCommands.le16(CID_SIGNALING) + signal)
    }

    /**
     * Uses a fresh identifier, so it suits only commands this side starts, never answers.
     */
    private fun sendSignal(handle: Int, data: ByteArray, code: Int) {
        val identifier = nextIdentifier
        nextIdentifier = if (nextIdentifier >= 0xFF) 1 else nextIdentifier + 1
        val signal = byteArrayOf(code.toByte(), identifier.toByte()) + HciCommands.le16(data.size) + data
        send(handle, HciCommands.le16(signal.size) + HciCommands.le16(CID_SIGNALING) + signal)
    }

    /**
     * Signaling codes, result codes, config results and info masks used in the frames above.
     */
    private companion object {
        const val CID_SIGNALING = 0x0001
        const val SDP_PSM = 0x0001
        const val CONFIG_SUCCESS = 0x0000
        const val CONFIG_UNACCEPTABLE_PARAMETERS = 0x0001
        const val CONFIG_UNKNOWN_OPTIONS = 0x0003

        const val CODE_COMMAND_REJECT = 0x01
        const val CODE_CONNECTION_REQUEST = 0x02
        const val CODE_CONNECTION_RESPONSE = 0x03
        const val CODE_CONFIGURE_REQUEST = 0x04
        const val CODE_CONFIGURE_RESPONSE = 0x05
        const val CODE_DISCONNECTION_REQUEST = 0x06
        const val CODE_DISCONNECTION_RESPONSE = 0x07
        const val CODE_ECHO_REQUEST = 0x08
        const val CODE_ECHO_RESPONSE = 0x09
        const val CODE_INFORMATION_REQUEST = 0x0A
        const val CODE_INFORMATION_RESPONSE = 0x0B

        const val COMMAND_NOT_UNDERSTOOD = 0x0000
        const val COMMAND_INVALID_CID = 0x0002

        const val L2CAP_CONN_SUCCESS = 0x0000
        const val L2CAP_CONN_PENDING = 0x0001
        const val L2CAP_CONN_REFUSED_PSM = 0x0002
        const val L2CAP_CONN_REFUSED_NO_RESOURCES = 0x0004
        const val L2CAP_CONN_REFUSED_INVALID_SOURCE_CID = 0x0006
        const val FEAT_FIXED_CHANNELS = 0x00000080
        const val FIXED_CHANNEL_SIGNALING = 0x00000002

        /** Map key for a channel: connection handle and local CID. */
        private fun key(handle: Int, cid: Int): Long = (handle.toLong() shl 16) or cid.toLong()
    }
}

/** Records a PSM the peer asked for, and marks it refused unless it was opened. */
internal fun rememberPsm(psm: Int, opened: Boolean): PeerStatus.() -> PeerStatus = {
    copy(
        psmsRequested = (psmsRequested + psm).distinct(),
        psmsRefused = if (opened) psmsRefused else (psmsRefused + psm).distinct(),
    )
}
