// Stand-in for the iPhone's side of a wired iAP2 link (the phone's iAP2 USB interface). No phone is
// plugged into this host: this one sits at the other end of an in-memory byte stream
// ([appSide], a BlockingDuplexByteStream for the app's Iap2Session). It echoes the detect bytes,
// answers SYN with SYN+ACK, acknowledges every packet, then plays the phone's control messages in
// the order of its [script], waiting where the script waits for the app's reply, and records every
// message the app sent. It decides nothing for the app.
package com.evvelin.xcertplay.standin

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.wire.Iap2CsmFramer
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.transport.BlockingDuplexByteStream
import org.bouncycastle.asn1.x509.Certificate
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.util.PublicKeyFactory
import java.io.Closeable
import java.io.IOException
import java.io.UncheckedIOException
import java.math.BigInteger
import java.security.SecureRandom

/**
 * The phone, running its [script] once the link is synchronised. The app's 0xAA03 response is
 * checked against the certificate of its 0xAA01 the way the phone checks a 3.0 coprocessor's: an
 * ECDSA P-256 signature (64 bytes, r||s) of the 32-byte challenge. Any certificate with such a key
 * is trusted (no Apple authority is here); a bad signature gets 0xAA04 and ends the script.
 */
class IphoneIap2StandIn(private val script: List<Step> = identificationFirst()) : Closeable {

    /** One step of the phone's part. */
    sealed class Step {
        /** Sends [frame] as it is. */
        class Send(val frame: Iap2Frame) : Step()

        /** Sends 0xAA02 with a fresh 32-byte challenge in parameter 0. */
        object Challenge : Step()

        /** Sends 0xAA05 when the app's last 0xAA03 verifies against its last 0xAA01, else 0xAA04. */
        object AuthenticationResult : Step()

        /** Waits until the app sends [messageId] (after the message the previous wait matched). */
        class Await(val messageId: Int) : Step()
    }

    private val toPhone = Pipe()
    private val toApp = Pipe()

    /** The app's end of the link: what its Iap2Session reads and writes. */
    val appSide: BlockingDuplexByteStream = object : BlockingDuplexByteStream {
        override fun send(data: ByteArray) = toPhone.write(data)

        override fun recv(length: Int, timeoutMs: Long): ByteArray? = toApp.read(length, timeoutMs)

        override fun close() {
            toPhone.close()
            toApp.close()
        }
    }

    private val received = ArrayList<Iap2Frame>()
    private val framer = Iap2CsmFramer()
    private val random = SecureRandom()
    private val thread = Thread(::run, "iphone-iap2-stand-in").apply { isDaemon = true }

    /** Set once the app has acknowledged the phone's SYN+ACK. */
    @Volatile
    var linkSynchronised = false
        private set

    /** The phone's verdict on the app's authentication; null until the script reaches it. */
    @Volatile
    var authenticated: Boolean? = null
        private set

    /** True once every step of the script has run. */
    @Volatile
    var scriptFinished = false
        private set

    /** What stopped the phone, when something other than the link closing did. */
    @Volatile
    var failure: Throwable? = null
        private set

    private var synAcked = false
    private var appSynSequence = 0
    private var appLast = 0
    private var appMaxPacket = 4096
    private var appRetransmitMillis = 1000L
    private var controlSession = 1
    private var phoneSequence = 0
    private val outgoing = ArrayDeque<ByteArray>()
    private var inFlight: ByteArray? = null
    private var inFlightSequence = 0
    private var inFlightSentAt = 0L
    private var cursor = 0
    private var matchedUpTo = 0
    private var challenge: ByteArray? = null
    private var stopped = false

    /** Starts the phone's thread; it runs until the link closes. */
    fun start(): IphoneIap2StandIn {
        thread.start()
        return this
    }

    /** Every control message the app sent, in order. */
    fun received(): List<Iap2Frame> = synchronized(received) { ArrayList(received) }

    /** The first message [messageId] the app sent, waiting up to [timeoutMillis] for it. */
    fun awaitFrame(messageId: Int, timeoutMillis: Long): Iap2Frame? {
        val until = System.currentTimeMillis() + timeoutMillis
        synchronized(received) {
            while (true) {
                received.firstOrNull { it.messageId == messageId }?.let { return it }
                val wait = until - System.currentTimeMillis()
                if (wait <= 0) return null
                (received as java.lang.Object).wait(wait)
            }
        }
    }

    override fun close() {
        appSide.close()
    }

    private fun run() {
        try {
            while (true) {
                val bytes = toPhone.read(65535, 20)
                if (bytes != null) {
                    if (bytes.isEmpty()) break
                    framer.append(bytes)
                    takePackets()
                }
                if (linkSynchronised) {
                    runScript()
                    sendNext()
                }
            }
        } catch (error: UncheckedIOException) {
            // The app closed the link while the phone was writing.
        } catch (error: Exception) {
            failure = error
        } finally {
            appSide.close()
        }
    }

    private fun takePackets() {
        val link = framer.link
        while (link.size >= 2) {
            val b = link.bytes
            val h = link.head
            if ((b[h].toInt() and 0xFF) == 0xFF && b[h + 1].toInt() == 0x55) {
                if (link.size < Iap2CsmFramer.DETECT.size) return
                if (framer.takeDetect()) toApp.write(Iap2CsmFramer.DETECT) else link.discard(1)
                continue
            }
            if ((b[h].toInt() and 0xFF) != 0xFF || b[h + 1].toInt() != 0x5A) {
                link.discard(1)
                continue
            }
            if (link.size < Iap2CsmFramer.HEADER_LENGTH) return
            val header = b.copyOfRange(h, h + Iap2CsmFramer.HEADER_LENGTH)
            val length = u16(header, 2)
            if (checksum(header, 8) != (header[8].toInt() and 0xFF) || length < Iap2CsmFramer.HEADER_LENGTH) {
                link.discard(1)
                continue
            }
            if (link.size < length) return
            val whole = link.take(length)
            var payload = ByteArray(0)
            if (length > Iap2CsmFramer.HEADER_LENGTH) {
                payload = whole.copyOfRange(Iap2CsmFramer.HEADER_LENGTH, length - 1)
                if (checksum(payload, payload.size) != (whole[length - 1].toInt() and 0xFF)) continue
            }
            onPacket(header[4].toInt() and 0xFF, header[5].toInt() and 0xFF, header[6].toInt() and 0xFF, header[7].toInt() and 0xFF, payload)
        }
    }

    private fun onPacket(control: Int, sequence: Int, acknowledgement: Int, session: Int, payload: ByteArray) {
        if (control and Iap2CsmFramer.CONTROL_SYN != 0) {
            // The app's link parameters; the phone's own go back with the app's sessions.
            if (payload.size >= 10) {
                appMaxPacket = u16(payload, 2)
                appRetransmitMillis = u16(payload, 4).toLong().coerceAtLeast(50L)
                var offset = 10
                while (offset + 3 <= payload.size) {
                    if (payload[offset + 1].toInt() == 0) controlSession = payload[offset].toInt() and 0xFF
                    offset += 3
                }
            }
            // A repeated SYN (the app's own retransmission) gets the same answer.
            if (!synAcked || sequence != appSynSequence) phoneSequence = random.nextInt(256)
            appSynSequence = sequence
            appLast = sequence
            outgoing.clear()
            inFlight = null
            synAcked = true
            val parameters = byteArrayOf(1, 1, 0x04, 0x00, 0x03, 0xE8.toByte(), 0, 25, 30, 1) +
                payload.copyOfRange(minOf(10, payload.size), payload.size)
            toApp.write(linkPacket(Iap2CsmFramer.CONTROL_SYN or Iap2CsmFramer.CONTROL_ACK, phoneSequence, sequence, 0, parameters))
            return
        }
        if (control and Iap2CsmFramer.CONTROL_ACK != 0) {
            if (synAcked && !linkSynchronised && acknowledgement == phoneSequence) linkSynchronised = true
            if (inFlight != null && ((acknowledgement - inFlightSequence) and 0xFF) < 128) inFlight = null
        }
        if (payload.isEmpty()) return
        if (sequence == ((appLast + 1) and 0xFF)) {
            appLast = sequence
            if (session == controlSession) {
                framer.appendControl(payload)
                while (true) {
                    val frame = framer.nextFrame() ?: break
                    synchronized(received) {
                        received.add(frame)
                        (received as java.lang.Object).notifyAll()
                    }
                }
            }
        }
        // Repeats are acknowledged again, in case the first acknowledgement was lost.
        toApp.write(linkPacket(Iap2CsmFramer.CONTROL_ACK, phoneSequence, appLast, 0, ByteArray(0)))
    }

    private fun runScript() {
        while (cursor < script.size && !stopped) {
            when (val step = script[cursor]) {
                is Step.Send -> queue(step.frame)
                Step.Challenge -> {
                    val data = ByteArray(32).also { random.nextBytes(it) }
                    challenge = data
                    queue(Iap2BodyBuilder(Iap2Endpoints.REQUEST_AUTHENTICATION_CHALLENGE_RESPONSE).run { bytes(0, data); build() })
                }
                Step.AuthenticationResult -> {
                    val verdict = verify()
                    authenticated = verdict
                    queue(Iap2Frame(if (verdict) Iap2Endpoints.AUTHENTICATION_SUCCEEDED.id else Iap2Endpoints.AUTHENTICATION_FAILED.id, ByteArray(0)))
                    if (!verdict) stopped = true
                }
                is Step.Await -> {
                    val frames = received()
                    val index = (matchedUpTo until frames.size).firstOrNull { frames[it].messageId == step.messageId } ?: return
                    matchedUpTo = index + 1
                }
            }
            cursor += 1
        }
        if (cursor >= script.size) scriptFinished = true
    }

    private fun verify(): Boolean {
        val frames = received()
        val certificate = frames.lastOrNull { it.messageId == Iap2Endpoints.AUTHENTICATION_CERTIFICATE.id } ?: return false
        val response = frames.lastOrNull { it.messageId == Iap2Endpoints.AUTHENTICATION_RESPONSE.id } ?: return false
        val signed = challenge ?: return false
        return try {
            val der = Iap2ParameterList.parse(certificate.payload).first(0)?.bytes ?: return false
            val signature = Iap2ParameterList.parse(response.payload).first(0)?.bytes ?: return false
            val key = PublicKeyFactory.createKey(Certificate.getInstance(der).subjectPublicKeyInfo) as? ECPublicKeyParameters
                ?: return false
            if (signature.size != 64) return false
            val verifier = ECDSASigner()
            verifier.init(false, key)
            verifier.verifySignature(signed, BigInteger(1, signature.copyOfRange(0, 32)), BigInteger(1, signature.copyOfRange(32, 64)))
        } catch (error: Exception) {
            false
        }
    }

    /** Splits [frame] into link packets no longer than the app takes; they go one at a time. */
    private fun queue(frame: Iap2Frame) {
        val encoded = frame.encodedFrame()
        val chunk = (appMaxPacket - Iap2CsmFramer.HEADER_LENGTH - 1).coerceAtLeast(1)
        var offset = 0
        while (offset < encoded.size) {
            outgoing.addLast(encoded.copyOfRange(offset, minOf(offset + chunk, encoded.size)))
            offset += chunk
        }
    }

    /** Sends the next queued packet once the last one is acknowledged; resends it when it is not. */
    private fun sendNext() {
        val pending = inFlight
        if (pending != null) {
            if (System.nanoTime() - inFlightSentAt > appRetransmitMillis * 1_000_000L) {
                toApp.write(pending)
                inFlightSentAt = System.nanoTime()
            }
            return
        }
        val chunk = outgoing.removeFirstOrNull() ?: return
        phoneSequence = (phoneSequence + 1) and 0xFF
        inFlightSequence = phoneSequence
        val packet = linkPacket(Iap2CsmFramer.CONTROL_ACK, phoneSequence, appLast, controlSession, chunk)
        inFlight = packet
        inFlightSentAt = System.nanoTime()
        toApp.write(packet)
    }

    private fun linkPacket(control: Int, sequence: Int, acknowledgement: Int, session: Int, payload: ByteArray): ByteArray {
        val length = Iap2CsmFramer.HEADER_LENGTH + if (payload.isEmpty()) 0 else payload.size + 1
        val out = ByteArray(length)
        out[0] = 0xFF.toByte()
        out[1] = 0x5A
        out[2] = (length ushr 8).toByte()
        out[3] = length.toByte()
        out[4] = control.toByte()
        out[5] = sequence.toByte()
        out[6] = acknowledgement.toByte()
        out[7] = session.toByte()
        out[8] = checksum(out, 8).toByte()
        if (payload.isNotEmpty()) {
            payload.copyInto(out, Iap2CsmFramer.HEADER_LENGTH)
            out[length - 1] = checksum(payload, payload.size).toByte()
        }
        return out
    }

    // The byte that makes the sum of the checked bytes 0 modulo 256.
    private fun checksum(bytes: ByteArray, length: Int): Int {
        var sum = 0
        for (i in 0 until length) sum += bytes[i].toInt() and 0xFF
        return -sum and 0xFF
    }

    private fun u16(bytes: ByteArray, offset: Int) = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    /** One direction of the in-memory link: null from [read] when nothing came in time, empty once closed. */
    private class Pipe {
        private val lock = java.lang.Object()
        private var bytes = ByteArray(0)
        private var closed = false

        fun write(data: ByteArray) = synchronized(lock) {
            if (closed) throw UncheckedIOException(IOException("iPhone stand-in link is closed"))
            bytes += data
            lock.notifyAll()
        }

        fun read(length: Int, timeoutMillis: Long): ByteArray? = synchronized(lock) {
            val until = System.currentTimeMillis() + timeoutMillis
            while (bytes.isEmpty()) {
                if (closed) return ByteArray(0)
                val wait = until - System.currentTimeMillis()
                if (wait <= 0) return null
                lock.wait(wait)
            }
            val count = minOf(length, bytes.size)
            val out = bytes.copyOf(count)
            bytes = bytes.copyOfRange(count, bytes.size)
            out
        }

        fun close() = synchronized(lock) {
            closed = true
            lock.notifyAll()
        }
    }

    companion object {
        /**
         * The order the app's wired control client (transport/Iap2WiredControlClient) waits for
         * today: identification (0x1D00, its 0x1D01, 0x1D02), then authentication (0xAA00, its
         * 0xAA01, 0xAA02, its 0xAA03, 0xAA05), then 0x4300 with the wired transport available,
         * answered by the app's 0x4301.
         */
        @JvmStatic
        fun identificationFirst(usbTransportIdentifier: String = USB_TRANSPORT_IDENTIFIER): List<Step> =
            identification() + authentication() + carPlay(usbTransportIdentifier)

        /** The same messages with authentication first, then identification. */
        @JvmStatic
        fun authenticationFirst(usbTransportIdentifier: String = USB_TRANSPORT_IDENTIFIER): List<Step> =
            authentication() + identification() + carPlay(usbTransportIdentifier)

        /**
         * Over the Bluetooth link: identification and authentication, then [wifiRequests] times
         * 0x5702 (the phone asks for the accessory's Wi-Fi), then 0x4300 with the wireless transport
         * available (group 1), answered by the app's 0x4301.
         */
        @JvmStatic
        fun wireless(wifiRequests: Int): List<Step> =
            identification() + authentication() +
                List(wifiRequests) { Step.Send(Iap2Frame(REQUEST_WIFI_CONFIGURATION, ByteArray(0))) } +
                carPlay(BLUETOOTH_TRANSPORT_IDENTIFIER, groupId = 1)

        private fun identification() = listOf(
            Step.Send(Iap2Frame(Iap2Endpoints.START_IDENTIFICATION.id, ByteArray(0))),
            Step.Await(Iap2Endpoints.IDENTIFICATION_INFORMATION.id),
            Step.Send(Iap2Frame(Iap2Endpoints.IDENTIFICATION_ACCEPTED.id, ByteArray(0))),
        )

        private fun authentication() = listOf(
            Step.Send(Iap2Frame(Iap2Endpoints.REQUEST_AUTHENTICATION_CERTIFICATE.id, ByteArray(0))),
            Step.Await(Iap2Endpoints.AUTHENTICATION_CERTIFICATE.id),
            Step.Challenge,
            Step.Await(Iap2Endpoints.AUTHENTICATION_RESPONSE.id),
            Step.AuthenticationResult,
        )

        /**
         * 0x4300 offering a transport (group 0 the wired one, 1 the wireless one: available 1, the
         * transport's identifier), then the wait for 0x4301.
         */
        private fun carPlay(transportIdentifier: String, groupId: Int = 0) = listOf(
            Step.Send(
                Iap2BodyBuilder(Iap2Endpoints.CARPLAY_AVAILABILITY).run {
                    group(groupId) {
                        u8(0, 1)
                        string(1, transportIdentifier)
                    }
                    build()
                },
            ),
            Step.Await(Iap2Endpoints.CARPLAY_START_SESSION.id),
        )

        const val USB_TRANSPORT_IDENTIFIER = "iPhone stand-in USB"
        const val BLUETOOTH_TRANSPORT_IDENTIFIER = "iPhone stand-in Bluetooth"
        const val REQUEST_WIFI_CONFIGURATION = 0x5702
    }
}
