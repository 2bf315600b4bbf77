/*
 * Answers the phone's authentication requests on one iAP2 session until it accepts, refuses or a
 * deadline passes. `run` loops on received frames. For each certificate or challenge request it
 * takes data from the authenticator and sends the reply body, with whatever time is left before
 * the deadline as the send timeout. The authenticator is called on the calling thread, so a slow
 * coprocessor uses up the same deadline. Apart from acceptance, the only way out is an exception.
 */
package com.evvelin.xcertplay.mfi

import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.session.Iap2Session
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException
import com.evvelin.xcertplay.transport.IphoneUsbException
import com.evvelin.xcertplay.transport.UsbBluetoothHci

/**
 * The iAP2 authentication step: the phone asks for the accessory's certificate (0xAA00, answered
 * with 0xAA01), then for a signed challenge (0xAA02, answered with 0xAA03), and ends with 0xAA05
 * (accepted) or 0xAA04 (refused). The certificate and signature come from [authenticator].
 */
class Iap2MfiAuthenticationClient(private val authenticator: MfiAuthenticator) {

    @Throws(Exception::class)
    fun run(session: Iap2Session, timeoutMillis: Long, onLog: (String) -> Unit) {
        val now = System.nanoTime()
        // The deadline saturates at Long.MAX_VALUE instead of wrapping to a negative value, so a
        // very large timeout gives a deadline that never passes.
        val deadlineNanos = if (Long.MAX_VALUE - now < timeoutMillis * 1_000_000L) Long.MAX_VALUE else now + timeoutMillis * 1_000_000L
        while (true) {
            val left = UsbBluetoothHci.remainingMillis(deadlineNanos)
            // A remaining time of exactly zero ends the run with a timeout error, even if a frame
            // is already waiting.
            if (left == 0L) throw IphoneUsbException.Protocol("iAP2 authentication timed out", 3)
            // Each wait is capped at one second, so an ended link is noticed within about a second
            // even under a long timeout.
            val frame = session.recv(minOf(left, 1_000L))
            if (frame == null) {
                // A null frame on a live session only means the wait ran out, so the loop waits
                // again.
                if (session.isEnded()) throw Iap2ProtocolException("iAP2 link ended during authentication", null)
                continue
            }
            when (frame.messageId) {
                Iap2Endpoints.REQUEST_AUTHENTICATION_CERTIFICATE.id -> {
                    val type = authenticator.certificateType()
                    val certificate = authenticator.certificate()
                    // An if, not a when: a when over the enum would make Kotlin emit a second
                    // Iap2MfiAuthenticationClient$WhenMappings beside the one in this package.
                    val label = if (type == MfiCertificateType.BAA) "baa" else "mfi"
                    onLog("iap2 rx=0xaa00 tx=0xaa01 certificate type=$label bytes=${certificate.size}")
                    session.send(
                        Iap2BodyBuilder(Iap2Endpoints.AUTHENTICATION_CERTIFICATE).run {
                            // The certificate is sent as parameter 0 of the reply body, as it came
                            // from the authenticator.
                            bytes(0, certificate)
                            build()
                        },
                        UsbBluetoothHci.requireRemaining(deadlineNanos),
                    )
                }
                Iap2Endpoints.REQUEST_AUTHENTICATION_CHALLENGE_RESPONSE.id -> {
                    // The challenge is the first parameter with id 0 in the request payload. If it
                    // is missing, authentication ends with a protocol error instead of being
                    // skipped.
                    val challenge = Iap2ParameterList.parse(frame.payload).first(0)?.bytes
                        ?: throw Iap2ProtocolException("authentication challenge without its data", null)
                    val response = authenticator.signChallenge(challenge)
                    onLog("iap2 rx=0xaa02 challenge=${challenge.size} tx=0xaa03 response=${response.size}")
                    session.send(
                        Iap2BodyBuilder(Iap2Endpoints.AUTHENTICATION_RESPONSE).run {
                            // The signature goes back as parameter 0, the same id the challenge
                            // arrived under.
                            bytes(0, response)
                            build()
                        },
                        UsbBluetoothHci.requireRemaining(deadlineNanos),
                    )
                }
                Iap2Endpoints.AUTHENTICATION_FAILED.id ->
                    throw Iap2ProtocolException("iPhone refused the MFi authentication (0xaa04)", null)
                // Acceptance is the only normal return. Any message not matched above is logged
                // with its four-digit hex id and the loop goes on.
                Iap2Endpoints.AUTHENTICATION_SUCCEEDED.id -> return
                else -> onLog("iap2 rx=0x${frame.messageId.toString(16).padStart(4, '0')} during authentication (ignored)")
            }
        }
    }
}
