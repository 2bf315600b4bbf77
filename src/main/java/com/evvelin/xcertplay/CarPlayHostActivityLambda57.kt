/*
 * Runs one of four AirPlaySession jobs chosen by classId: 0 requests a key frame, 1 runs the
 * control connection, 2 watches peer liveness, and any other value sends a default knob state. The
 * control loop reads the socket, decrypts once a ControlCipher exists, splits the bytes into RTSP
 * messages, passes each to session.handle and writes back the response. After the first response
 * that is written once pair-verify keys exist, the cipher is installed, so all later traffic in
 * both directions is encrypted. The control loop and the liveness watcher both run until
 * session.closed is set. The control loop closes the session on every exit, while the watcher
 * closes it only when the heartbeat reports LOST.
 */
package com.evvelin.xcertplay

import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.util.ObjectsCompat
import com.evvelin.xcertplay.airplay.AirPlayKnobState
import com.evvelin.xcertplay.airplay.AirPlaySession
import com.evvelin.xcertplay.airplay.ControlCipher
import com.evvelin.xcertplay.airplay.PairVerify
import com.evvelin.xcertplay.airplay.PeerHeartbeat
import com.evvelin.xcertplay.airplay.RtspMessage
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.network.CarPlayVpnService
import com.evvelin.xcertplay.network.TcpLiveness
import com.renbedor.v11.LinkDiagnostics
import java.io.BufferedInputStream
import java.io.BufferedOutputStream

class CarPlayHostActivityLambda57 : Runnable {
    lateinit var session: AirPlaySession
    private var classId: Int = 0

    /**
     * This constructor leaves classId at 0, so run sends the key frame request.
     */
    constructor(activity: CarPlayHostActivity, session: AirPlaySession) {
        this@CarPlayHostActivityLambda57.session = session
    }

    /**
     * classId picks the branch in run: 0 key frame, 1 control loop, 2 liveness watcher, anything
     * else knob send.
     */
    constructor(session: AirPlaySession, classId: Int) {
        this.classId = classId
        this@CarPlayHostActivityLambda57.session = session
    }

    override fun run() {
        when (classId) {
            0 -> {
                val session = session
                // The failure is captured rather than thrown, so the log below still runs;
                // getOrDefault(false) reports false when sendCommand threw.
                val result = runCatching {
                    session.sendCommand(mapOf("type" to "forceKeyFrame"))
                }
                result.exceptionOrNull()?.let {
                    Log.w("xcertplay-usb", "key frame request failed", it)
                }

                Log.i(
                    "xcertplay-usb",
                    "first picture: key frame request sent=${result.getOrDefault(false)}"
                )
            }

            1 -> {
                val session = session
                // This is read once before the loop and reported only in the closing log.
                val activeStreamNames = session.activeStreams
                val socket = session.socket
                socket.keepAlive = true
                // This label is used only in logs: API 29 and later work on a duplicated
                // descriptor, and older levels borrow the socket's own descriptor.
                val healthPath = when {
                    RealApi.SDK_INT >= 29 -> "duplicate"
                    RealApi.SDK_INT >= 26 -> "borrowed"
                    else -> "borrowed-libcore"
                }
                try {
                    if (RealApi.SDK_INT >= 29) {
                        // use closes the duplicate after the options are set; the duplicate refers
                        // to the same socket, so the options stay in effect.
                        ParcelFileDescriptor.fromSocket(socket).use { dup ->
                            TcpLiveness.setOptions(dup.fileDescriptor)
                        }
                    } else {
                        TcpLiveness.setOptions(TcpLiveness.borrowedDescriptor(socket))
                    }
                    session.debugLog(
                        "TCP peer health enabled idle=10s interval=3s count=3 " +
                            "deadline=20000ms path=$healthPath; no video-idle timeout",
                        verbose = true
                    )
                } catch (e: Exception) {
                    session.debugLog(
                        "TCP peer health tuning unavailable path=$healthPath: ${e.javaClass.simpleName}",
                        verbose = true
                    )
                } catch (e: LinkageError) {
                    session.debugLog(
                        "TCP peer health tuning unavailable path=$healthPath: ${e.javaClass.simpleName}",
                        verbose = true
                    )
                }
                val input = BufferedInputStream(socket.getInputStream())
                val output = BufferedOutputStream(socket.getOutputStream())
                // buffer carries the bytes of an incomplete RTSP message over to the next read,
                // while chunk is reused for every read.
                var buffer = ByteArray(0)
                val chunk = ByteArray(16384)
                // This stays the exit reason when the loop ends because closed was set; EOF,
                // decrypt and I/O failures overwrite it before leaving.
                var reason = "session closed"
                try {
                    while (!session.closed.get()) {
                        // The read blocks until data arrives; a negative count means the peer
                        // closed its end.
                        val read = input.read(chunk)
                        if (read < 0) {
                            reason = "peer EOF"
                            LinkDiagnostics.peerEof(session)
                            break
                        }
                        // Only the bytes actually read are copied, since chunk is overwritten by
                        // the next read.
                        var data = chunk.copyOf(read)
                        val cipher = session.cipher
                        if (cipher != null) {
                            // Ciphertext accumulates in encBuf because a read may not hold
                            // complete encrypted units; decrypt returns the plaintext it could
                            // finish in data and the leftover ciphertext in rest.
                            session.encBuf += data
                            val decrypted = try {
                                cipher.decrypt(session.encBuf)
                            } catch (e: Exception) {
                                reason = "control decrypt failed: ${e.message ?: e.javaClass.simpleName}"
                                Log.e(
                                    "xcertplay-usb",
                                    "airplay $reason encrypted=${session.encBuf.size}",
                                    e
                                )
                                // A decrypt error ends the loop, and the session is then closed
                                // below with this reason.
                                break
                            }
                            session.encBuf = decrypted.rest
                            data = decrypted.data
                        }
                        // Leftover bytes are prepended so that a message split across reads is
                        // parsed whole; for example, 300 bytes holding one complete 200-byte
                        // message leave 100 bytes in buffer.
                        val parsed = RtspMessage.parseMessages(buffer + data)
                        buffer = parsed.rest
                        for (request in parsed.messages) {
                            val cseq = request.headers["cseq"] ?: "-"
                            val path = request.path.lowercase()
                            // Every request counts as a heartbeat, but only a POST to a path
                            // ending in /feedback passes true.
                            session.heartbeat.beat(
                                request.method == "POST" && path.endsWith("/feedback")
                            )
                            // Feedback requests and POST commands get verbose=false, and the same
                            // flag is used for the matching tx log.
                            val verbose =
                                !path.endsWith("/feedback") &&
                                    !(request.method == "POST" && path.endsWith("/command"))
                            session.debugLog(
                                "airplay rx ${request.method} ${request.path} cseq=$cseq body=${request.body.size}",
                                verbose
                            )
                            session.trace(
                                "airplay control rx headers=${request.headers} bodyHex=" +
                                    ObjectsCompat.toHexString(request.body)
                            )
                            // A handler exception becomes a 500 response, so the peer still gets a
                            // reply built from the same request and the loop keeps serving.
                            val response = try {
                                session.handle(request)
                            } catch (t: Throwable) {
                                Log.e(
                                    "xcertplay-usb",
                                    "airplay handler failed ${request.method} ${request.path} cseq=$cseq",
                                    t
                                )
                                session.debugLog(
                                    "airplay handler failed ${request.method} cseq=$cseq: " +
                                        "${t.javaClass.simpleName}: ${t.message}",
                                    verbose = true
                                )
                                RtspMessage.Response(status = 500)
                            }
                            // A null status is logged as 200.
                            session.debugLog(
                                "airplay tx status=${response.status ?: 200} cseq=$cseq body=${response.body.size}",
                                verbose
                            )
                            var wire = RtspMessage.buildResponse(request, response)
                            session.trace("airplay control tx wireHex=${ObjectsCompat.toHexString(wire)}")
                            // The response is encrypted only if the cipher existed before it was
                            // built, so the response that completes pair-verify goes out in clear.
                            session.cipher?.let { wire = it.encrypt(wire) }
                            output.write(wire)
                            // Once pair-verify exposes keys, the cipher is created from readKey
                            // and writeKey and applies to every later read and write.
                            if (session.cipher == null) {
                                (session.pairVerify.keys as PairVerify.ControlKeys?)?.let { keys ->
                                    session.cipher = ControlCipher(keys.readKey, keys.writeKey)
                                    session.debugLog("airplay control encryption enabled", verbose = true)
                                }
                            }
                            reason = "session closed"
                        }
                        // There is one flush per read batch, after all responses from that batch
                        // are written.
                        output.flush()
                        try {
                            // This runs after every batch, even one that yields no complete
                            // message; a failure is only logged, so the connection keeps running.
                            session.media.onSetupResponseSent(session)
                        } catch (e: Exception) {
                            Log.w("xcertplay-usb", "airplay SETUP response callback failed", e)
                        }
                        reason = "session closed"
                    }
                } catch (cause: Throwable) {
                    reason = "control I/O failed: ${cause.message ?: cause.javaClass.simpleName}"
                    if (!session.closed.get()) {
                        Log.e("xcertplay-usb", "airplay $reason", cause)
                    }
                }
                session.debugLog(
                    "airplay control closing reason=$reason activeStreams=$activeStreamNames",
                    verbose = true
                )

                // The session is closed on every exit path of the loop: peer EOF, decrypt failure,
                // I/O failure or the closed flag.
                session.close()
            }

            2 -> {
                val session = session
                // holder.engine is cast to AirPlayAttachment each time a change is reported; a
                // failed cast or a listener error is caught as an Exception and logged without
                // stopping the watcher.
                val holder = session.listener
                try {
                    while (!session.closed.get()) {
                        // The watcher polls the heartbeat every 250 ms until the session is
                        // closed.
                        Thread.sleep(250)
                        val heartbeat = session.heartbeat
                        when (heartbeat.check()) {
                            PeerHeartbeat.Change.NONE -> Unit
                            PeerHeartbeat.Change.WARN -> {
                                session.debugLog(
                                    "liveness: warn at ${heartbeat.silentMs()} ms without /feedback or timing replies",
                                    verbose = true
                                )
                                try {
                                    (holder.engine as CarPlayVpnService.AirPlayAttachment).listener
                                        .onPeerStalled(session, true)
                                } catch (e: Exception) {
                                    Log.w("xcertplay-usb", "peer stalled callback failed", e)
                                }
                            }

                            PeerHeartbeat.Change.RECOVER -> {
                                session.debugLog("liveness: recovered; the iPhone answered again", verbose = true)
                                try {
                                    (holder.engine as CarPlayVpnService.AirPlayAttachment).listener
                                        .onPeerStalled(session, false)
                                } catch (e: Exception) {
                                    Log.w("xcertplay-usb", "peer stalled callback failed", e)
                                }
                            }

                            PeerHeartbeat.Change.LOST -> {
                                session.debugLog(
                                    "liveness: lost at ${heartbeat.silentMs()} ms; ending the session to reconnect",
                                    verbose = true
                                )
                                // LOST is the only change that closes the session here; WARN and
                                // RECOVER only notify the listener.
                                session.close()
                            }
                        }
                    }
                } catch (_: InterruptedException) {
                    // Interrupted: stop watching liveness.
                }
            }

            else -> { session.sendKnob(AirPlayKnobState()); }
        }
    }
}
