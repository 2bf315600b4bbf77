/*
 * Drives PairVerify through both rounds of pair-verify using BouncyCastle primitives. The phone
 * sends an X25519 ephemeral key, checks the receiver's sealed and signed reply, then returns a
 * sealed reply signed by the phone. A lookup lambda supplies the stored public key for "phone-1".
 * When the phone's signature matches that key, the receiver answers state 4 and exposes control
 * keys derived by HKDF-SHA512 from the shared secret. A signature made with any other key leaves
 * keys null, and the receiver returns an error item instead.
 */
package com.evvelin.xcertplay.airplay

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA512Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.SecureRandom

/** Plays the iPhone's half of pair-verify against the receiver. */
class PairVerifyTest {
    private val random = SecureRandom()
    private val receiverKey = Ed25519PrivateKeyParameters(random)
    private val phoneKey = Ed25519PrivateKeyParameters(random)

    /**
     * Derives 32 bytes with HKDF-SHA512 from a secret, using string salt and info. The receiver's
     * keys must equal these for the assertions below to pass.
     */
    private fun hkdf(secret: ByteArray, salt: String, info: String): ByteArray {
        val gen = HKDFBytesGenerator(SHA512Digest())
        gen.init(HKDFParameters(secret, salt.toByteArray(), info.toByteArray()))
        return ByteArray(32).also { gen.generateBytes(it, 0, 32) }
    }

    private fun sign(key: Ed25519PrivateKeyParameters, m: ByteArray) =
        Ed25519Signer().run { init(true, key); update(m, 0, m.size); generateSignature() }

    /**
     * Runs one full exchange and returns the receiver with the decoded M4 items. storedPhoneKey is
     * what the lookup returns for "phone-1", and phoneSigner signs M3, so passing a signer that
     * does not match the stored key makes the receiver refuse M3.
     */
    private fun run(storedPhoneKey: ByteArray?, phoneSigner: Ed25519PrivateKeyParameters): Pair<PairVerify, List<Tlv8Item>> {
        // Any id other than "phone-1" resolves to no stored key.
        val verify = PairVerify(receiverKey, "AA:BB:CC:DD:EE:FF") { id -> if (id == "phone-1") storedPhoneKey else null }
        val eph = X25519PrivateKeyParameters(random)
        val ephPub = eph.generatePublicKey().encoded
        // M1 carries type 6 with value 1 and type 3 with our ephemeral public key.
        val m2 = PairVerify.tlv8Decode(
            verify.handle(PairVerify.tlv8Encode(listOf(Tlv8Item(6, byteArrayOf(1)), Tlv8Item(3, ephPub)))),
        )
        val theirPub = m2.first { it.type == 3 }.value
        // Each side combines its own private key with the other's public key, so both reach the
        // same 32-byte shared secret.
        val shared = ByteArray(32).also {
            X25519Agreement().apply { init(eph) }.calculateAgreement(X25519PublicKeyParameters(theirPub, 0), it, 0)
        }
        val sessionKey = hkdf(shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info")
        // The type 5 item opens with the session key, an empty associated data, and a 12-byte
        // nonce made of 4 zero bytes followed by the 8 ASCII bytes "PV-Msg02".
        val sub = PairVerify.tlv8Decode(
            AirPlayCrypto.chachaOpen(sessionKey, ByteArray(4) + "PV-Msg02".toByteArray(), m2.first { it.type == 5 }.value, ByteArray(0)),
        )
        // The receiver signed (its key, its id, our key) with its identity.
        val id = sub.first { it.type == 1 }.value
        val signed = theirPub + id + ephPub
        assertTrue(Ed25519Signer().run {
            init(false, receiverKey.generatePublicKey()); update(signed, 0, signed.size); verifySignature(sub.first { it.type == 10 }.value)
        })
        val phoneId = "phone-1".toByteArray()
        // The phone signs in the reverse order of the receiver: its own ephemeral key, its id,
        // then the receiver's ephemeral key.
        val m3sub = PairVerify.tlv8Encode(listOf(Tlv8Item(1, phoneId), Tlv8Item(10, sign(phoneSigner, ephPub + phoneId + theirPub))))
        // Sealed like M2, but the nonce ends in "PV-Msg03".
        val sealed = AirPlayCrypto.chachaSeal(sessionKey, ByteArray(4) + "PV-Msg03".toByteArray(), m3sub, ByteArray(0))
        val m4 = PairVerify.tlv8Decode(verify.handle(PairVerify.tlv8Encode(listOf(Tlv8Item(6, byteArrayOf(3)), Tlv8Item(5, sealed)))))
        // Keys are compared only when the receiver produced them, since a refused run has none.
        if (verify.keys != null) {
            // Our read key is the phone's write key, and the other way round.
            assertArrayEquals(hkdf(shared, "Control-Salt", "Control-Write-Encryption-Key"), verify.keys!!.readKey)
            assertArrayEquals(hkdf(shared, "Control-Salt", "Control-Read-Encryption-Key"), verify.keys!!.writeKey)
        }
        return verify to m4
    }

    @Test
    fun storedPeerMustSignWithItsKeyAndKeysFollowM4() {
        val stored = phoneKey.generatePublicKey().encoded
        val (good, m4) = run(stored, phoneKey)
        // A good M3 yields exactly one state item, and its value is 4.
        assertEquals(listOf(4), m4.filter { it.type == 6 }.map { it.value[0].toInt() })
        assertEquals("phone-1", good.peerId)

        // The stored key is the same as before, but M3 is signed by a fresh key, so the signature
        // check fails.
        val (bad, refused) = run(stored, Ed25519PrivateKeyParameters(random))
        assertNull(bad.keys)
        // The refusal comes back as a type 7 item holding 2.
        assertEquals(2, refused.first { it.type == 7 }.value[0].toInt())
    }
}
