package com.evvelin.xcertplay.airplay

import android.content.Context
import com.evvelin.xcertplay.AirPlayPersistence
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.SecureRandom

/**
 * The receiver side of pair-verify (POST /pair-verify, TLV8 bodies): an X25519 exchange whose
 * halves are signed with the Ed25519 identities of both sides.
 *
 * - M1 (state 1) carries the iPhone's ephemeral key; M2 answers with ours and, sealed under the
 *   pair-verify key, our pairing id and our signature over (our key, our id, its key).
 * - M3 (state 3) carries, sealed, the iPhone's pairing id and signature over (its key, its id, our
 *   key). A signature from a peer whose long-term key is stored ([pairings]) must verify; a peer
 *   with no stored key is taken on the trust of the link that announced this receiver (the iAP2
 *   start-session message carried our public key). M4 (state 4) confirms, and [keys] is set.
 *
 * After M4 the shared secret also gives the keys of the event channel and the streams ([derive]).
 */
class PairVerify(
    private val signingKey: Ed25519PrivateKeyParameters,
    private val pairingId: String,
    private val pairings: (String) -> ByteArray?,
) {
    /** The control channel keys, set once M3 has been accepted; null before. */
    @Volatile
    var keys: ControlKeys? = null
        private set

    /** The peer's pairing id from M3. */
    @Volatile
    var peerId: String? = null
        private set

    private var ownSecret: X25519PrivateKeyParameters? = null
    private var ownPublic: ByteArray? = null
    private var peerPublic: ByteArray? = null
    private var shared: ByteArray? = null

    /** One pair-verify request body in, its response body out. */
    @Synchronized
    @Throws(IOException::class)
    fun handle(body: ByteArray): ByteArray {
        lastError = null
        val items = tlv8Decode(body)
        val state = items.firstOrNull { it.type == TYPE_STATE }?.value?.firstOrNull()?.toInt()
        return when (state) {
            1 -> m2(items)
            3 -> m4(items)
            else -> error(state?.plus(1) ?: 2, "unexpected pair-verify state $state")
        }
    }

    private fun m2(items: List<Tlv8Item>): ByteArray {
        val theirs = items.firstOrNull { it.type == TYPE_PUBLIC_KEY }?.value
        if (theirs == null || theirs.size != 32) return error(2, "M1 without a 32-byte public key")
        // A new M1 starts over: earlier keys no longer count.
        keys = null
        peerId = null
        val secret = X25519PrivateKeyParameters(random)
        val mine = secret.generatePublicKey().encoded
        val sharedSecret = ByteArray(32)
        X25519Agreement().apply { init(secret) }.calculateAgreement(X25519PublicKeyParameters(theirs, 0), sharedSecret, 0)
        ownSecret = secret
        ownPublic = mine
        peerPublic = theirs
        shared = sharedSecret
        val id = pairingId.toByteArray(Charsets.UTF_8)
        val signature = sign(mine + id + theirs)
        val sub = tlv8Encode(listOf(Tlv8Item(TYPE_IDENTIFIER, id), Tlv8Item(TYPE_SIGNATURE, signature)))
        val sealed = AirPlayCrypto.chachaSeal(sessionKey(), nonce("PV-Msg02"), sub, ByteArray(0))
        return tlv8Encode(
            listOf(
                Tlv8Item(TYPE_STATE, byteArrayOf(2)),
                Tlv8Item(TYPE_PUBLIC_KEY, mine),
                Tlv8Item(TYPE_ENCRYPTED_DATA, sealed),
            ),
        )
    }

    private fun m4(items: List<Tlv8Item>): ByteArray {
        val mine = ownPublic
        val theirs = peerPublic
        if (mine == null || theirs == null || shared == null) return error(4, "M3 before M1")
        val sealed = items.firstOrNull { it.type == TYPE_ENCRYPTED_DATA }?.value
            ?: return error(4, "M3 without encrypted data")
        val sub = try {
            tlv8Decode(AirPlayCrypto.chachaOpen(sessionKey(), nonce("PV-Msg03"), sealed, ByteArray(0)))
        } catch (e: Exception) {
            return error(4, "M3 does not open: ${e.javaClass.simpleName}")
        }
        val id = sub.firstOrNull { it.type == TYPE_IDENTIFIER }?.value ?: return error(4, "M3 without an identifier")
        val signature = sub.firstOrNull { it.type == TYPE_SIGNATURE }?.value ?: return error(4, "M3 without a signature")
        val peer = String(id, Charsets.UTF_8)
        val longTerm = pairings(peer)
        if (longTerm != null) {
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(longTerm, 0))
            val signed = theirs + id + mine
            verifier.update(signed, 0, signed.size)
            if (!verifier.verifySignature(signature)) return error(4, "M3 signature of $peer does not verify")
        }
        peerId = peer
        keys = ControlKeys(
            derive("Control-Salt", "Control-Write-Encryption-Key"),
            derive("Control-Salt", "Control-Read-Encryption-Key"),
        )
        return tlv8Encode(listOf(Tlv8Item(TYPE_STATE, byteArrayOf(4))))
    }

    /** 32 bytes of HKDF-SHA512 over the pair-verify shared secret. */
    fun derive(salt: String, info: String): ByteArray {
        val secret = shared ?: throw IllegalStateException("pair-verify has not run")
        val hkdf = HKDFBytesGenerator(SHA512Digest())
        hkdf.init(HKDFParameters(secret, salt.toByteArray(Charsets.US_ASCII), info.toByteArray(Charsets.US_ASCII)))
        val out = ByteArray(32)
        hkdf.generateBytes(out, 0, out.size)
        return out
    }

    private fun sessionKey() = derive("Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")

    private fun sign(message: ByteArray): ByteArray {
        val signer = Ed25519Signer()
        signer.init(true, signingKey)
        signer.update(message, 0, message.size)
        return signer.generateSignature()
    }

    private fun error(state: Int, reason: String): ByteArray {
        lastError = reason
        // kTLVError_Authentication
        return tlv8Encode(listOf(Tlv8Item(TYPE_STATE, byteArrayOf(state.toByte())), Tlv8Item(TYPE_ERROR, byteArrayOf(2))))
    }

    /** Why the last request was refused, for the session log. */
    @Volatile
    var lastError: String? = null
        private set

    /** Keys of the encrypted control channel: [readKey] opens what the iPhone sends, [writeKey] seals ours. */
    class ControlKeys(@JvmField val readKey: ByteArray, @JvmField val writeKey: ByteArray)

    companion object {
        const val TYPE_IDENTIFIER = 1
        const val TYPE_PUBLIC_KEY = 3
        const val TYPE_ENCRYPTED_DATA = 5
        const val TYPE_STATE = 6
        const val TYPE_ERROR = 7
        const val TYPE_SIGNATURE = 10

        private val random = SecureRandom()

        /** The 12-byte nonce of a pair-verify message: four zero bytes, then the 8-byte label. */
        private fun nonce(label: String): ByteArray = ByteArray(4) + label.toByteArray(Charsets.US_ASCII)

        /** TLV8: each value in 255-byte fragments under the same type. */
        @JvmStatic
        fun tlv8Encode(items: List<Tlv8Item>): ByteArray {
            val out = ByteArrayOutputStream()
            for (item in items) {
                var offset = 0
                do {
                    val length = minOf(255, item.value.size - offset)
                    out.write(item.type)
                    out.write(length)
                    out.write(item.value, offset, length)
                    offset += length
                } while (offset < item.value.size)
            }
            return out.toByteArray()
        }

        /** Reads TLV8; consecutive fragments of one type are joined into one item. */
        @JvmStatic
        @Throws(IOException::class)
        fun tlv8Decode(data: ByteArray): List<Tlv8Item> {
            val out = ArrayList<Tlv8Item>()
            var offset = 0
            var lastWasFull = false
            while (offset < data.size) {
                if (offset + 2 > data.size) throw IOException("TLV8 header cut short")
                val type = data[offset].toInt() and 0xff
                val length = data[offset + 1].toInt() and 0xff
                if (offset + 2 + length > data.size) throw IOException("TLV8 value cut short")
                val value = data.copyOfRange(offset + 2, offset + 2 + length)
                val last = out.lastOrNull()
                if (lastWasFull && last != null && last.type == type) {
                    out[out.size - 1] = Tlv8Item(type, last.value + value)
                } else {
                    out.add(Tlv8Item(type, value))
                }
                lastWasFull = length == 255
                offset += 2 + length
            }
            return out
        }

        /**
         * The receiver's long-term Ed25519 key, kept in the `xcertplay_airplay` preferences as
         * `identity_seed`; made once and kept from then on.
         */
        @JvmStatic
        @Synchronized
        fun identityKey(context: Context): Ed25519PrivateKeyParameters {
            val prefs = AirPlayPersistence.prefs(context)
            AirPlayPersistence.decodeHex(prefs.getString("identity_seed", null))
                ?.takeIf { it.size == Ed25519PrivateKeyParameters.KEY_SIZE }
                ?.let { return Ed25519PrivateKeyParameters(it, 0) }
            val key = Ed25519PrivateKeyParameters(random)
            prefs.edit().putString("identity_seed", AirPlayPersistence.toHex(key.encoded)).commit()
            return key
        }

        /** The identity advertised for [pairingId]: that id and the public half of [identityKey]. */
        @JvmStatic
        fun identity(context: Context, pairingId: String): AirPlayIdentity =
            AirPlayIdentity(pairingId, identityKey(context).generatePublicKey().encoded)

        /** The long-term key stored for a peer (`pairing.<id>`, written when it paired), or null. */
        @JvmStatic
        fun storedPairing(context: Context, peerId: String): ByteArray? =
            AirPlayPersistence.decodeHex(AirPlayPersistence.prefs(context).getString("pairing.$peerId", null))
                ?.takeIf { it.size == Ed25519PublicKeyParameters.KEY_SIZE }

        /** A verifier with the kept identity and the stored pairings of [context]. */
        @JvmStatic
        fun forContext(context: Context, pairingId: String): PairVerify {
            val app = context.applicationContext
            return PairVerify(identityKey(app), pairingId) { storedPairing(app, it) }
        }
    }
}
