package com.evvelin.xcertplay.mfi

import java.io.IOException

/**
 * An MFi authentication coprocessor, wherever it sits (on this unit's I2C bus, behind a CH341
 * USB bridge): its certificate, and its signature of a phone's challenge.
 */
interface MfiAuthenticator {
    /** Which kind of certificate [certificate] returns. */
    @Throws(IOException::class)
    fun certificateType(): MfiCertificateType

    @Throws(IOException::class)
    fun certificate(): ByteArray

    /** The coprocessor's response to [challenge], as the phone checks it against [certificate]. */
    @Throws(IOException::class)
    fun signChallenge(challenge: ByteArray): ByteArray
}
