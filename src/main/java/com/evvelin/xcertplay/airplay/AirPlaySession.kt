package com.evvelin.xcertplay.airplay

import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Log
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.CarPlayHostActivityLambda57
import com.evvelin.xcertplay.WifiModeFunction
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.renbedor.v11.CarBluetoothAudio
import com.renbedor.v11.DockPosition
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One AirPlay (CarPlay) session on a control connection that the iPhone opened.
 *
 * The control loop and the liveness watch run as [CarPlayHostActivityLambda57] jobs 1 and 2
 * ([start]); every request the loop reads is answered by [handle]: info, pair-verify, SETUP of the
 * session (event channel and timing) and of its streams (screen, audio and their control ports,
 * remote control, through [media]), RECORD, feedback, commands, TEARDOWN. Once pair-verify has given keys, the loop
 * switches the control channel to [cipher].
 *
 * Commands to the iPhone go as `POST /command` requests on the event channel, which the iPhone opens
 * to [eventSocket] and which is sealed with [eventCipher]; writers hold [eventWriteLock].
 */
class AirPlaySession(
    @JvmField val socket: Socket,
    @JvmField val listener: ListenerHolder,
    private val config: AirPlayConfig,
    private val identity: AirPlayIdentity,
    private val name: String,
    private val displays: List<AirPlayDisplayConfig>,
    @JvmField val pairVerify: PairVerify,
    @JvmField val media: CarPlayMediaEngine,
    private val verboseLogging: Boolean,
    /** The car's name under its CarPlay icon and the icon (PNG), as Settings > Car identity saved them. */
    private val oemLabel: String = "",
    private val oemIcon: ByteArray? = null,
    /** Where the session reads Settings' CarPlay audio over the car's Bluetooth and dock position. */
    private val context: Context,
) {
    /**
     * The side that accepted the connection: [engine] is the service's attachment
     * (CarPlayVpnService.AirPlayAttachment) whose listener hears this session.
     */
    class ListenerHolder(@JvmField val engine: Any)

    @JvmField val closed = AtomicBoolean(false)

    /** The control channel cipher, installed by the control loop after pair-verify's reply. */
    @JvmField @Volatile var cipher: ControlCipher? = null

    /** Sealed control bytes that do not yet make a whole frame. */
    @JvmField var encBuf = ByteArray(0)

    @JvmField val heartbeat = PeerHeartbeat { SystemClock.elapsedRealtime() }

    /** Names of the streams set up and not torn down, e.g. "screen110". */
    @JvmField val activeStreams: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @JvmField val eventWriteLock = Any()
    @JvmField @Volatile var eventSocket: Socket? = null
    @JvmField @Volatile var eventCipher: ControlCipher? = null

    /** Night mode waiting for the event channel; null when nothing is waiting. Guarded by [eventWriteLock]. */
    @JvmField var pendingNightMode: Boolean? = null

    private var eventServer: ServerSocket? = null
    private var timing: DatagramSocket? = null
    private var eventSeq = 1
    private var deviceInfo: AirPlayDeviceInfo? = null

    /** Starts the control loop and the liveness watch, each on its own thread. */
    fun start() {
        Thread(CarPlayHostActivityLambda57(this, 1), "airplay-control").start()
        Thread(CarPlayHostActivityLambda57(this, 2), "airplay-liveness").start()
    }

    private fun events(): AirPlaySessionListener? =
        (listener.engine as? CarPlayVpnService.AirPlayAttachment)?.listener

    /** Logs [message]; it reaches the listener's debug log when [verbose] or verbose logging is on. */
    fun debugLog(message: String, verbose: Boolean) {
        Log.d(TAG, message)
        if (verbose || verboseLogging) {
            try {
                events()?.onDebugLog(message)
            } catch (e: Exception) {
                Log.w(TAG, "debug log listener failed", e)
            }
        }
    }

    fun logDebug(message: String) = debugLog(message, true)

    /** Wire-level detail, only when verbose logging is on for the tag. */
    fun trace(message: String) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) Log.v(TAG, message)
    }

    internal fun handle(request: RtspMessage.Request): RtspMessage.Response {
        val path = request.path.substringBefore('?').lowercase()
        return when {
            request.method == "GET" && path.endsWith("/info") -> plist(info())
            request.method == "POST" && path.endsWith("/pair-verify") -> pairVerify(request)
            request.method == "SETUP" -> setup(request)
            request.method == "RECORD" -> {
                debugLog("airplay RECORD: session active streams=$activeStreams", true)
                events()?.onSessionActive(this)
                ok()
            }
            request.method == "POST" && path.endsWith("/feedback") -> ok()
            request.method == "POST" && path.endsWith("/command") -> command(request)
            request.method == "TEARDOWN" -> teardown(request)
            request.method in setOf("GET_PARAMETER", "SET_PARAMETER", "FLUSH", "OPTIONS") -> ok()
            else -> {
                debugLog("airplay: no handler for ${request.method} ${request.path}", true)
                RtspMessage.Response(status = 404)
            }
        }
    }

    private fun ok() = RtspMessage.Response(headers = mapOf("Server" to "AirTunes/${config.sourceVersion}"))

    private fun plist(body: Map<String, Any?>) = RtspMessage.Response(
        headers = mapOf("Server" to "AirTunes/${config.sourceVersion}", "Content-Type" to BinaryPlist.CONTENT_TYPE),
        body = BinaryPlist.encode(body),
    )

    private fun body(request: RtspMessage.Request): Map<String, Any?> {
        if (request.body.isEmpty()) return emptyMap()
        @Suppress("UNCHECKED_CAST")
        return BinaryPlist.decode(request.body) as? Map<String, Any?> ?: throw IOException("plist body is not a dictionary")
    }

    /** What the receiver is: identity, displays with their HID devices, audio formats and latencies. */
    private fun info(): Map<String, Any?> {
        val body = linkedMapOf<String, Any?>(
            "deviceID" to config.deviceId,
            "macAddress" to config.deviceId,
            "model" to config.model,
            "name" to name,
            "sourceVersion" to config.sourceVersion,
            "protocolVersion" to "1.1",
            "features" to CarBluetoothAudio.infoFeatures(CarBluetoothAudio.enabled(context)),
            "statusFlags" to 4,
            "pi" to identity.pairingId,
            "pk" to identity.publicKey,
        )
        body["displays"] = displays.take(2).mapIndexed { index, display ->
            ObjectsCompat.displayEntry(display, SCREEN_TYPES[index], DISPLAY_UUIDS[index])
                .also { @Suppress("UNCHECKED_CAST") if (index == 0) DockPosition.applyToMainDisplay(context, it as MutableMap<String, Any>) }
        }
        displays.firstOrNull()?.let { main ->
            body["hidDevices"] = AirPlayHid.devices(DISPLAY_UUIDS[0], main.widthPixels, main.heightPixels)
        }
        body["audioFormats"] = AUDIO.map { (type, audioType, output, input) ->
            ObjectsCompat.audioFormatEntry(type, audioType, output, input)
        }
        body["audioLatencies"] = AUDIO.map { (type, audioType) -> ObjectsCompat.audioLatencyEntry(type, audioType) }
        if (oemLabel.isNotEmpty()) body["oemIconLabel"] = oemLabel
        oemIcon?.let { png ->
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(png, 0, png.size, size)
            body["oemIconVisible"] = true
            body["oemIcons"] = listOf(
                mapOf("widthPixels" to size.outWidth, "heightPixels" to size.outHeight, "prerendered" to true, "imageData" to png),
            )
        }
        return body
    }

    private fun pairVerify(request: RtspMessage.Request): RtspMessage.Response {
        val reply = pairVerify.handle(request.body)
        pairVerify.lastError?.let { debugLog("airplay pair-verify refused: $it", true) }
        if (pairVerify.keys != null) debugLog("airplay pair-verify done peer=${pairVerify.peerId}", true)
        return RtspMessage.Response(
            headers = mapOf("Server" to "AirTunes/${config.sourceVersion}", "Content-Type" to "application/octet-stream"),
            body = reply,
        )
    }

    /** The keys of a data stream, from pair-verify's secret and the stream's connection id; null without pair-verify. */
    internal fun streamKeys(connectionId: Long): PairVerify.ControlKeys? {
        if (pairVerify.keys == null) return null
        val salt = "DataStream-Salt" + java.lang.Long.toUnsignedString(connectionId)
        return PairVerify.ControlKeys(
            pairVerify.derive(salt, "DataStream-Output-Encryption-Key"),
            pairVerify.derive(salt, "DataStream-Input-Encryption-Key"),
        )
    }

    private fun setup(request: RtspMessage.Request): RtspMessage.Response {
        val body = body(request)
        val out = linkedMapOf<String, Any?>()
        val streams = body["streams"] as? List<*>
        if (streams == null || body.containsKey("timingProtocol") || body.containsKey("deviceID")) {
            setupSession(body, out)
        }
        if (streams != null) {
            val answered = ArrayList<Map<String, Any?>>()
            for (entry in streams) {
                @Suppress("UNCHECKED_CAST")
                val stream = entry as? Map<String, Any?> ?: continue
                val reply = media.setup(this, stream)
                if (reply == null) {
                    debugLog("airplay SETUP: stream type ${stream["type"]} not supported", true)
                    continue
                }
                answered += reply
                activeStreams += streamName(reply["type"])
            }
            out["streams"] = answered
        }
        return plist(out)
    }

    private fun setupSession(body: Map<String, Any?>, out: MutableMap<String, Any?>) {
        if (deviceInfo == null) {
            val info = AirPlayDeviceInfo.from(body)
            deviceInfo = info
            debugLog("airplay peer ${info.summary()} name=${info.name}", true)
            events()?.onDeviceInfo(this, info)
        }
        val local = socket.localAddress
        val server = eventServer ?: ServerSocket().also { server ->
            WifiModeFunction(10).invoke(server)
            server.bind(InetSocketAddress(local, 0))
            eventServer = server
            Thread({ acceptEvents(server) }, "airplay-events").start()
        }
        out["eventPort"] = server.localPort
        val peerTiming = (body["timingPort"] as? Number)?.toInt()
        val clock = timing ?: DatagramSocket(null).also { clock ->
            WifiModeFunction(13).invoke(clock)
            clock.bind(InetSocketAddress(local, 0))
            timing = clock
            Thread({ runTiming(clock, peerTiming) }, "airplay-timing").start()
        }
        out["timingPort"] = clock.localPort
    }

    private fun streamName(type: Any?): String = when ((type as? Number)?.toInt()) {
        110, 111 -> "screen$type"
        130 -> "remote$type"
        else -> "audio$type"
    }

    /** The main picture's first frame was shown (again after a decoder rebuild), for the listener. */
    internal fun videoFrameRendered() {
        try {
            events()?.onVideoFrameRendered(this)
        } catch (e: Exception) {
            Log.w(TAG, "video frame listener failed", e)
        }
    }

    /** One message of the remote control stream [handle], for the listener. */
    internal fun remoteControl(handle: Long, message: Map<String, Any?>) {
        try {
            events()?.onRemoteControlMessage(this, handle, message)
        } catch (e: Exception) {
            Log.w(TAG, "remote control listener failed", e)
        }
    }

    private fun command(request: RtspMessage.Request): RtspMessage.Response {
        val body = body(request)
        val type = body["type"] as? String ?: "?"
        @Suppress("UNCHECKED_CAST")
        val params = body["params"] as? Map<String, Any?> ?: emptyMap()
        when (type) {
            "modesChanged" -> {
                val resources = (params["resources"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { WifiModeFunction(4).invoke(it) }
                val appStates = (params["appStates"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>().map { WifiModeFunction(5).invoke(it) }
                debugLog("airplay modes resources=$resources appStates=$appStates", true)
            }
            "requestUI" -> {
                debugLog("airplay: iPhone asks for the car's own UI", true)
                events()?.onHostUiRequested(this)
            }
            else -> debugLog("airplay command $type", false)
        }
        events()?.onCommand(this, type, body)
        return ok()
    }

    private fun teardown(request: RtspMessage.Request): RtspMessage.Response {
        val streams = body(request)["streams"] as? List<*>
        val types = streams.orEmpty().mapNotNull { ((it as? Map<*, *>)?.get("type") as? Number)?.toInt() }
        media.teardown(types)
        if (types.isEmpty()) activeStreams.clear() else types.forEach { activeStreams.remove(streamName(it)) }
        debugLog("airplay TEARDOWN ${if (types.isEmpty()) "all" else types.toString()} active=$activeStreams", true)
        return ok()
    }

    /** Sends one command on the event channel; false when it is not open or the write failed. */
    fun sendCommand(command: Map<String, *>): Boolean = synchronized(eventWriteLock) {
        sendCommandLocked(command, "") ?: false
    }

    /**
     * Sends one command; the caller holds [eventWriteLock]. Null when the event channel is not
     * open yet, else whether the write went through. [note] is added to the log line.
     */
    fun sendCommandLocked(command: Map<String, *>, note: String): Boolean? {
        val out = eventSocket ?: return null
        val sealer = eventCipher ?: return null
        if (closed.get()) return false
        val body = BinaryPlist.encode(command)
        val seq = eventSeq++
        val head = "POST /command RTSP/1.0\r\nCSeq: $seq\r\nContent-Type: ${BinaryPlist.CONTENT_TYPE}\r\n" +
            "Content-Length: ${body.size}\r\n\r\n"
        return try {
            val stream = out.getOutputStream()
            stream.write(sealer.encrypt(head.toByteArray(Charsets.US_ASCII) + body))
            stream.flush()
            debugLog("airplay event tx ${command["type"]}$note cseq=$seq", command["type"] != "hidSendReport")
            true
        } catch (e: Exception) {
            debugLog("airplay event tx ${command["type"]}$note failed: ${e.javaClass.simpleName}: ${e.message}", true)
            false
        }
    }

    /**
     * Sends the waiting night mode; the caller holds [eventWriteLock]. True when the event channel
     * is open (and the waiting value, if any, went out), false otherwise; a value that could not go
     * out stays waiting for the channel.
     */
    fun sendPendingNightModeLocked(): Boolean {
        if (eventSocket == null || eventCipher == null) return false
        val mode = pendingNightMode ?: return true
        val sent = sendCommandLocked(
            linkedMapOf("type" to "setNightMode", "params" to linkedMapOf("nightMode" to mode)),
            " nightMode=$mode",
        ) == true
        if (sent) pendingNightMode = null
        return sent
    }

    /** Asks for the dark (night) appearance or the light one, now or once the event channel opens. */
    fun useDarkAppearance(dark: Boolean): Boolean = synchronized(eventWriteLock) {
        pendingNightMode = dark
        sendPendingNightModeLocked()
    }

    /** Sends one input report of the HID device [id] (see [AirPlayHid]). */
    fun sendHidReport(id: Int, report: ByteArray): Boolean = sendCommand(
        linkedMapOf(
            "type" to "hidSendReport",
            "params" to linkedMapOf("uuid" to AirPlayHid.uuid(id), "hidReport" to report),
        ),
    )

    fun sendKnob(state: AirPlayKnobState): Boolean = sendHidReport(AirPlayHid.KNOB, state.report())

    /**
     * The pixel size of the main display, the range that the touch device declares in [info]
     * (x 0 to width - 1, y 0 to height - 1); null when there is no display.
     */
    val touchSize: Pair<Int, Int>? get() = displays.firstOrNull()?.let { it.widthPixels to it.heightPixels }

    private fun acceptEvents(server: ServerSocket) {
        val connection = try {
            server.accept()
        } catch (e: IOException) {
            if (!closed.get()) debugLog("airplay event accept failed: ${e.message}", true)
            return
        }
        val keys = pairVerify.keys
        val reader = keys?.let {
            ControlCipher(
                pairVerify.derive("Events-Salt", "Events-Write-Encryption-Key"),
                pairVerify.derive("Events-Salt", "Events-Read-Encryption-Key"),
            )
        }
        connection.tcpNoDelay = true
        val ready = synchronized(eventWriteLock) {
            eventCipher = reader
            eventSocket = connection
            sendPendingNightModeLocked()
        }
        debugLog("airplay event channel open from ${connection.remoteSocketAddress} encrypted=${reader != null} ready=$ready", true)
        // The iPhone answers each command; the answers are read so its window never fills.
        var sealed = ByteArray(0)
        var plain = ByteArray(0)
        val chunk = ByteArray(8192)
        try {
            val input = connection.getInputStream()
            while (!closed.get()) {
                val n = input.read(chunk)
                if (n < 0) break
                var data = chunk.copyOf(n)
                if (reader != null) {
                    val opened = reader.decrypt(sealed + data)
                    sealed = opened.rest
                    data = opened.data
                }
                val parsed = RtspMessage.parseMessages(plain + data)
                plain = parsed.rest
                for (reply in parsed.messages) {
                    // A reply's status line parses as method = protocol, path = status code.
                    if (reply.path != "200") debugLog("airplay event reply ${reply.path} cseq=${reply.headers["cseq"]}", true)
                }
            }
        } catch (e: Exception) {
            if (!closed.get()) debugLog("airplay event channel failed: ${e.javaClass.simpleName}: ${e.message}", true)
        }
        synchronized(eventWriteLock) {
            if (eventSocket === connection) {
                eventSocket = null
                eventCipher = null
            }
        }
        runCatching { connection.close() }
        debugLog("airplay event channel closed", true)
    }

    /**
     * NTP-style timing with the iPhone: its requests are answered, and every 3 s we ask it; each of
     * its replies counts as a beat for [heartbeat].
     */
    private fun runTiming(clock: DatagramSocket, peerPort: Int?) {
        val peer = socket.inetAddress
        val packet = DatagramPacket(ByteArray(128), 128)
        var nextRequest = 0L
        try {
            clock.soTimeout = 500
            while (!closed.get()) {
                val now = SystemClock.elapsedRealtime()
                if (peerPort != null && peerPort in 1..65535 && now >= nextRequest) {
                    nextRequest = now + 3000
                    val request = timingPacket(0xd2, ByteArray(8), ByteArray(8))
                    clock.send(DatagramPacket(request, request.size, InetSocketAddress(peer, peerPort)))
                }
                packet.setLength(packet.data.size)
                try {
                    clock.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                if (packet.length < 32) continue
                val data = packet.data
                when (data[1].toInt() and 0xff) {
                    0xd3 -> heartbeat.beat(false)
                    0xd2 -> {
                        val received = ntpNow()
                        val reply = timingPacket(0xd3, data.copyOfRange(24, 32), received)
                        clock.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                    }
                }
            }
        } catch (e: Exception) {
            if (!closed.get()) debugLog("airplay timing stopped: ${e.javaClass.simpleName}: ${e.message}", true)
        }
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        runCatching { media.close() }
        runCatching { eventServer?.close() }
        // Closed before taking the lock, so a writer blocked on the socket lets go of it.
        runCatching { eventSocket?.close() }
        synchronized(eventWriteLock) {
            eventSocket = null
            eventCipher = null
        }
        timing?.let { WifiModeFunction(18).invoke(it) }
        runCatching { socket.close() }
        activeStreams.clear()
        debugLog("airplay session closed", true)
        try {
            events()?.onSessionEnded(this)
        } catch (e: Exception) {
            Log.w(TAG, "session ended listener failed", e)
        }
    }

    private data class AudioSupport(val type: Int, val audioType: String, val output: Int, val input: Int?)

    companion object {
        private const val TAG = "xcertplay-usb"

        /** Screen stream types and display uuids of the main display and the cluster display. */
        private val SCREEN_TYPES = intArrayOf(110, 111)
        private val DISPLAY_UUIDS = arrayOf("b7e6c5a0-2222-4000-8000-000000000001", "b7e6c5a0-2222-4000-8000-000000000002")

        // PCM format flags (see AudioStreamCodec.PCM_FORMAT).
        private const val PCM_16K_MONO = 16
        private const val PCM_24K_MONO = 64
        private const val PCM_44K_STEREO = 2048
        private const val PCM_48K_STEREO = 32768

        private val AUDIO = listOf(
            AudioSupport(100, "default", PCM_48K_STEREO or PCM_44K_STEREO, null),
            AudioSupport(100, "alert", PCM_48K_STEREO or PCM_44K_STEREO, null),
            AudioSupport(100, "telephony", PCM_16K_MONO or PCM_24K_MONO, PCM_16K_MONO or PCM_24K_MONO),
            AudioSupport(100, "speechRecognition", PCM_16K_MONO or PCM_24K_MONO, PCM_16K_MONO or PCM_24K_MONO),
            AudioSupport(101, "default", PCM_48K_STEREO or PCM_44K_STEREO, null),
            AudioSupport(102, "media", PCM_48K_STEREO or PCM_44K_STEREO, null),
        )

        private fun ntpNow(): ByteArray {
            val millis = System.currentTimeMillis()
            val seconds = millis / 1000 + 2208988800L
            val fraction = ((millis % 1000) shl 32) / 1000
            val out = ByteArray(8)
            for (i in 0 until 4) out[i] = (seconds ushr (24 - 8 * i)).toByte()
            for (i in 0 until 4) out[4 + i] = (fraction ushr (24 - 8 * i)).toByte()
            return out
        }

        /** 32 bytes: 0x80, the kind (0xd2 request, 0xd3 reply), 0x0007, 4 zeros, origin, received, sent. */
        private fun timingPacket(kind: Int, origin: ByteArray, received: ByteArray): ByteArray {
            val out = ByteArray(32)
            out[0] = 0x80.toByte()
            out[1] = kind.toByte()
            out[3] = 7
            origin.copyInto(out, 8)
            received.copyInto(out, 16)
            ntpNow().copyInto(out, 24)
            return out
        }
    }
}
