/*
 * Packs several unrelated roles into one class: the integer classId chooses the role, and two
 * untyped slots, fromWNaf and pointMap, hold that role's state, with every method casting them to
 * what it expects. Shown roles include a Bluetooth SDP responder that filters records, builds
 * response PDUs and splits long answers across continuation requests, and an RFCOMM frame parser
 * that feeds a session under its lock. Others cover GOST 3410 and EC GOST signing and
 * verification, elliptic-curve precomputation callbacks, a two-slot touch report, a 32-byte
 * command packet writer, status-request encoding with responder IDs and extensions, and a
 * byte-indexed multiplication table for 128-bit values. Calling a method on an instance built for
 * another role fails at the cast.
 */
package org.bouncycastle.math.ec

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import androidx.activity.OnBackPressedCallback
import com.evvelin.xcertplay.ConnectionProgress
import com.evvelin.xcertplay.ConnectionUi
import com.evvelin.xcertplay.airplay.AirPlayContact
import com.evvelin.xcertplay.airplay.AirPlayHid
import com.evvelin.xcertplay.usbbt.DataElement
import com.evvelin.xcertplay.usbbt.L2capChannelHandler
import com.evvelin.xcertplay.usbbt.L2capLayer
import com.evvelin.xcertplay.usbbt.RfcommDlc
import com.evvelin.xcertplay.usbbt.RfcommFrames
import com.evvelin.xcertplay.usbbt.RfcommL2capService
import com.evvelin.xcertplay.usbbt.RfcommSession
import com.evvelin.xcertplay.usbbt.Sdp
import com.evvelin.xcertplay.usbbt.SdpRecord
import com.evvelin.xcertplay.usbbt.SdpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.math.BigInteger
import java.security.SecureRandom
import java.util.UUID
import java.util.Vector
import kotlin.LongArray
import org.bouncycastle.asn1.ASN1Encoding
import org.bouncycastle.asn1.ocsp.ResponderID
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.CryptoServicePurpose
import org.bouncycastle.crypto.CryptoServicesRegistrar
import org.bouncycastle.crypto.constraints.ConstraintUtils
import org.bouncycastle.crypto.constraints.DefaultServiceProperties
import org.bouncycastle.crypto.DSAExt
import org.bouncycastle.crypto.digests.SHAKEDigest
import org.bouncycastle.crypto.params.DSAKeyParameters
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECKeyParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.GOST3410Parameters
import org.bouncycastle.crypto.params.GOST3410PrivateKeyParameters
import org.bouncycastle.crypto.params.GOST3410PublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.math.ec.endo.EndoPreCompInfo
import org.bouncycastle.math.ec.endo.GLVTypeBEndomorphism
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.TlsUtils
import org.bouncycastle.tls.crypto.Tls13Verifier
import org.bouncycastle.tls.crypto.TlsStreamVerifier
import org.bouncycastle.util.BigIntegers
import org.bouncycastle.util.Pack

class WNafUtil3 : L2capChannelHandler, DSAExt, PreCompCallback, TlsStreamVerifier {

    /**
     * Selects the role. Constructors fix it (5 save listener, 9 command packets, 11 pending
     * continuation, 12 SDP records, 2 cards, 22 parsed status request), and init, getOrder, the
     * signature methods and precompute branch on it, with 15 meaning EC keys.
     */
    val classId: Int
    /**
     * Primary state slot. Depending on the role it holds a key, record list, listener, callback,
     * session, request key, finished packet list, stored H or precomputation source.
     */
    var fromWNaf: Any? = null
    /**
     * Secondary state slot. Depending on the role it holds the SecureRandom, pending continuation,
     * current packet, map of saved bytes, verifier, extensions, point map, base point or
     * multiplication table.
     */
    var pointMap: Any? = null

    /**
     * Sets only the role. Both slots stay null until init or another method fills them, and marker
     * is not read.
     */
    constructor(classId: Int, marker: Boolean) {
        this.classId = classId
    }

    /**
     * The parameter order puts pointMap first, unlike the four-argument constructor below, which
     * takes fromWNaf first.
     */
    constructor(pointMap: Any?, classId: Int, fromWNaf: Any?) {
        this.classId = classId
        this.pointMap = pointMap
        this.fromWNaf = fromWNaf
    }

    /**
     * parse builds role 22 through this constructor, with the responder ID list in fromWNaf and
     * the extensions in pointMap.
     */
    constructor(fromWNaf: Any?, pointMap: Any?, classId: Int, marker: Boolean) {
        this.classId = classId
        this.fromWNaf = fromWNaf
        this.pointMap = pointMap
    }

    /**
     * Role 5 for save: the listener goes in fromWNaf, and received bytes are kept in a fresh map
     * in pointMap.
     */
    constructor(onSaved: (String, ByteArray) -> Unit) {
        this.classId = 5
        fromWNaf = onSaved
        pointMap = HashMap<String, ByteArray>()
    }

    /**
     * For 9, the finished-packet list starts empty and the current packet starts with its marker
     * byte, with capacity 32 to match the packet size. For 21 the slots hold a 128 and a 256 SHAKE
     * digest. Any other id sets up the two contact ids and the two touch slots that report reads
     * and rewrites.
     */
    constructor(classId: Int) {
        this.classId = classId
        when (classId) {
            9 -> {
                fromWNaf = ArrayList<Byte>()
                val pending = ArrayList<Byte>(32)
                pointMap = pending
                pending.add((-86).toByte())
            }
            21 -> {
                fromWNaf = SHAKEDigest(128)
                pointMap = SHAKEDigest(256)
            }
            else -> {
                fromWNaf = arrayOfNulls<Int>(2)
                pointMap = arrayOfNulls<AirPlayHid.TouchSlot>(2)
            }
        }
    }

    /**
     * Role 12 answers SDP requests from this record list; chunked later keeps the pending
     * continuation in pointMap.
     */
    constructor(records: ArrayList<SdpRecord>) {
        this.classId = 12
        fromWNaf = records
    }

    /**
     * Role 11 only holds state for chunked: the request key that a continuation must repeat and
     * the full encoded response it resumes into.
     */
    constructor(requestKey: String, group: ByteArray) {
        this.classId = 11
        fromWNaf = requestKey
        pointMap = group
    }

    /**
     * Role 2 keeps the two cards in the slots.
     */
    constructor(
        card: ConnectionUi.Card,
        card1: ConnectionUi.Card,
        row: ConnectionUi.Row,
        phase: ConnectionProgress.Phase,
    ) {
        this.classId = 2
        fromWNaf = card
        pointMap = card1
    }

    /**
     * A record matches when every requested UUID occurs in the uuids() of at least one of its
     * attribute values, and matches keep their stored order. An empty UUID list would match every
     * record, but searchPattern rejects that case first.
     */
    fun matching(serviceUuids: List<UUID>): ArrayList<SdpRecord> {
        val visibleServices = fromWNaf as ArrayList<SdpRecord>
        return ArrayList(
            visibleServices.filter { record ->
                serviceUuids.all { uuid ->
                    record.attributes.values.any { value -> uuid in value.uuids() }
                }
            }
        )
    }

    /**
     * Reads the UUID pattern and then the two-byte maximum count right after it. The +3 covers
     * those two bytes plus the one-byte continuation length.
     */
    fun serviceSearch(transactionId: Int, payload: ByteArray): ByteArray {
        val pattern = searchPattern(payload)
        if (payload.size < pattern.second + 3) throw Sdp.Malformed("short")
        val maxCount = u16BigEndian(pattern.second, payload)
        // Every record is served under the handle 0x10000.
        val handles = matching(pattern.first)
            .take(maxCount)
            .map { 0x10000L }
        val out = ByteArrayOutputStream()
        // Total and current record counts are written equal, since this answer is never split.
        writeU16(out, handles.size)
        writeU16(out, handles.size)
        // Each handle is written as four big-endian bytes. Example: two matches with maxCount 1
        // give 00 01 00 01 00 01 00 00 00, ending with a zero continuation byte.
        for (handle in handles) for (shift in 24 downTo 0 step 8) {
            out.write(((handle ushr shift) and 0xffL).toInt())
        }
        out.write(0)
        return pdu(0x03, out.toByteArray(), transactionId)
    }

    /**
     * The payload is a four-byte handle, a two-byte maximum byte count, then the attribute ID
     * list. The handle joins two big-endian halves, so 00 01 00 00 gives 0x10000.
     */
    fun serviceAttribute(transactionId: Int, payload: ByteArray, mtu: Int): ByteArray {
        if (payload.size < 6) throw Sdp.Malformed("short")
        val handle = (u16BigEndian(0, payload).toLong() shl 16) or u16BigEndian(2, payload).toLong()
        val maxCount = u16BigEndian(4, payload)
        val ids = attributeRanges(6, payload)
        // The predicate tests only the handle. So 0x10000 selects the first stored record, while
        // any other handle, or an empty record list, yields an error response with code 2.
        val attrs = (fromWNaf as ArrayList<SdpRecord>).firstOrNull { 0x10000L == handle }
            ?: return error(transactionId, 2)
        // The selected attribute list is encoded on every request and passed to chunked, which
        // sends either its start or the requested continuation slice.
        return chunked(0x05, transactionId, payload, ids.second, attrs.attributeList(ids.first).encode(), maxCount, mtu)
    }

    /**
     * Same layout as serviceSearch, with the attribute list after the count. Each matching record
     * contributes its selected attributes, and the lists are wrapped in one outer sequence before
     * splitting. The +2 check covers only the count; attributeRanges and chunked check the rest.
     */
    fun serviceSearchAttribute(transactionId: Int, payload: ByteArray, mtu: Int): ByteArray {
        val pattern = searchPattern(payload)
        if (payload.size < pattern.second + 2) throw Sdp.Malformed("short")
        val maxCount = u16BigEndian(pattern.second, payload)
        val ids = attributeRanges(pattern.second + 2, payload)
        val records = matching(pattern.first)
        val outLists = records.map { it.attributeList(ids.first) }
        return chunked(0x07, transactionId, payload, ids.second, DataElement.Sequence(outLists).encode(), maxCount, mtu)
    }

    /** Sends the response in pieces that fit the MTU, resuming at the offset held in the continuation state. */
    fun chunked(
        responsePid: Int,
        transactionId: Int,
        payload: ByteArray,
        offsetAfter: Int,
        group: ByteArray,
        maxCount: Int,
        mtu: Int,
    ): ByteArray {
        // offsetAfter is the index just past the attribute list, where the one-byte continuation
        // length must sit. A state longer than 16 bytes, or fewer bytes present than announced, is
        // malformed.
        if (payload.size <= offsetAfter) throw Sdp.Malformed("no continuation state")
        val stateLength = payload[offsetAfter].toInt() and 0xff
        if (stateLength > 16 || payload.size < offsetAfter + 1 + stateLength) {
            throw Sdp.Malformed("continuation")
        }
        // The key is the hex of every request byte before the continuation state, plus the
        // response PDU id. A continuation is therefore accepted only for an identical request of
        // the same kind.
        val requestKey = payload.copyOfRange(0, offsetAfter)
            .joinToString("") { "%02x".format(it) } + "/" + responsePid
        // A zero-length state starts a new answer and replaces any pending one. Otherwise the
        // state must be exactly the two-byte offset this method wrote, the request must match the
        // stored key, and the offset must fall inside the stored response. On resume the stored
        // response is used and the freshly passed group is ignored.
        val resume = if (stateLength == 0) {
            pointMap = WNafUtil3(requestKey, group)
            0
        } else {
            if (stateLength != 2) throw SdpServer.ContinuationError()
            val pending = pointMap as WNafUtil3? ?: throw SdpServer.ContinuationError()
            if ((pending.fromWNaf as String?) != requestKey) throw SdpServer.ContinuationError()
            val offset = u16BigEndian(offsetAfter + 1, payload)
            if (offset >= (pending.pointMap as ByteArray).size) throw SdpServer.ContinuationError()
            offset
        }
        val pending = pointMap as WNafUtil3
        val pendingGroup = pending.pointMap as ByteArray
        // The 10 covers the 5-byte PDU header, the 2-byte count and up to 3 continuation bytes,
        // and the budget never drops below one. Example: maxCount 100, mtu 48 and a 90-byte
        // response give a budget of 38. The first answer sends bytes 0 to 37 with state 02 00 26,
        // the next resumes at 38 and ends at 75, and the last sends the remaining 14 bytes with a
        // zero state.
        val budget = minOf(maxCount, mtu - 10).coerceAtLeast(1)
        val chunk = minOf(pendingGroup.size, budget + resume)
        val out = ByteArrayOutputStream()
        writeU16(out, chunk - resume)
        out.write(pendingGroup, resume, chunk - resume)
        // When data is left, the two-byte state holds the absolute end offset. Once everything is
        // sent the pending state is dropped, so a stale continuation fails.
        if (chunk < pendingGroup.size) {
            out.write(2)
            writeU16(out, chunk)
        } else {
            out.write(0)
            pointMap = null
        }
        return pdu(responsePid, out.toByteArray(), transactionId)
    }

    /**
     * The +1 keeps room for the zero terminator that finishIntermediate appends. Example: 30 bytes
     * pending plus a 2-byte command gives 33, so the packet is closed first and the command goes
     * into the next one after its marker.
     */
    fun command(bytes: ByteArray) {
        if ((pointMap as ArrayList<Byte>).size + bytes.size + 1 > 32) finishIntermediate()
        (pointMap as ArrayList<Byte>).addAll(bytes.toList())
    }

    /**
     * Role 15 expects EC keys and any other role GOST 3410 keys, and a wrong key type fails at the
     * cast. Signing takes its randomness from ParametersWithRandom or else the registrar's
     * default, and verification needs a public key. The registrar's constraints are checked with
     * the security bits of the curve or of p.
     */
    override fun init(forSigning: Boolean, param: CipherParameters) {
        if (classId == 15) {
            fromWNaf = if (forSigning) {
                when (param) {
                    is ParametersWithRandom -> {
                        pointMap = param.random
                        param.parameters as ECPrivateKeyParameters
                    }
                    else -> {
                        pointMap = CryptoServicesRegistrar.getSecureRandom()
                        param as ECPrivateKeyParameters
                    }
                }
            } else {
                param as ECPublicKeyParameters
            }

            val key = fromWNaf as ECKeyParameters
            CryptoServicesRegistrar.checkConstraints(DefaultServiceProperties(
                "ECGOST3410", ConstraintUtils.bitsOfSecurityFor(key.parameters.curve), key,
                if (forSigning) CryptoServicePurpose.SIGNING else CryptoServicePurpose.VERIFYING
            ))
        } else {
            fromWNaf = if (forSigning) {
                when (param) {
                    is ParametersWithRandom -> {
                        pointMap = param.random
                        param.parameters as GOST3410PrivateKeyParameters
                    }
                    else -> {
                        pointMap = CryptoServicesRegistrar.getSecureRandom()
                        param as GOST3410PrivateKeyParameters
                    }
                }
            } else {
                param as GOST3410PublicKeyParameters
            }

            val bits = ConstraintUtils.bitsOfSecurityFor(
                ((fromWNaf as DSAKeyParameters).parameters as GOST3410Parameters).p
            )
            CryptoServicesRegistrar.checkConstraints(DefaultServiceProperties(
                "GOST3410", bits, fromWNaf,
                if (forSigning) CryptoServicePurpose.SIGNING else CryptoServicePurpose.VERIFYING
            ))
        }
    }

    /**
     * Role 15 returns the curve order n and other roles the subgroup order q. init must run first
     * so that fromWNaf holds a key.
     */
    override fun getOrder(): BigInteger {
        if (classId == 15) {
            return (fromWNaf as ECKeyParameters)
                .parameters.n
        }
        return ((fromWNaf as DSAKeyParameters)
                .parameters as GOST3410Parameters).q
    }

    override fun generateSignature(message: ByteArray): Array<BigInteger> {
        // The message bytes are reversed before being read as an unsigned number, so the last byte
        // becomes the most significant.
        val reverse = org.bouncycastle.util.Arrays.reverse(message)
        if (classId == 15) {
            val m: BigInteger = BigInteger(1, reverse)
            val key: ECKeyParameters = fromWNaf as ECKeyParameters
            val ecParams: ECDomainParameters = key.parameters
            val n: BigInteger = ecParams.n
            val d: BigInteger = (key as ECPrivateKeyParameters).d

            val basePointMultiplier = WNafL2RMultiplier()

            // Each attempt draws k with as many bits as n, and the loop starts over whenever k, r
            // or s comes out zero.
            while (true) {
                // Generate a "random" k value
                val k: BigInteger =
                    BigIntegers.createRandomBigInteger(
                        n.bitLength(),
                        pointMap as SecureRandom
                    )
                if (k == ECConstants.ZERO) {
                    continue
                }
                val p: ECPoint =
                    basePointMultiplier.multiply(ecParams.g, k).normalize()

                // 5.2 r = x (mod n)
                p.checkNormalized()
                val r: BigInteger = p.xCoord.toBigInteger().mod(n)
                if (r == ECConstants.ZERO) {
                    continue
                }
                // 5.3 s = (r*d + e*k) (mod n)
                val s: BigInteger = k.multiply(m).add(d.multiply(r)).mod(n)
                if (s == ECConstants.ZERO) {
                    continue
                }

                // 5.4 return (r, s)
                return arrayOf(r, s)
            }
        } else {
            val m: BigInteger = BigInteger(1, reverse)

            val params: GOST3410Parameters =
                (fromWNaf as DSAKeyParameters).parameters as GOST3410Parameters
            // k is drawn with the bit length of q and redrawn until it is below q. The signature
            // is r = a^k mod p mod q and s = k·e + x·r mod q, with x the private key.
            var q: BigInteger
            var k: BigInteger
            do {
                q = params.q
                // Generate a "random" k value
                k = BigIntegers.createRandomBigInteger(
                    q.bitLength(),
                    pointMap as SecureRandom
                )
            } while (k >= q)

            // r = (a ^ k mod p) mod q
            val r: BigInteger = params.a.modPow(k, params.p).mod(q)

            // s = (k*e + x*r) mod q
            val s: BigInteger = k.multiply(m)
                .add((fromWNaf as GOST3410PrivateKeyParameters).x.multiply(r))
                .mod(q)

            return arrayOf(r, s)
        }
    }

    override fun verifySignature(
        message: ByteArray,
        r: BigInteger,
        s: BigInteger
    ): Boolean {
        // Reversed in the same way as in generateSignature, so both sides read the digest
        // identically.
        val reverse = org.bouncycastle.util.Arrays.reverse(message)
        if (classId == 15) {
            val e: BigInteger = BigInteger(1, reverse)

            val n: BigInteger = (fromWNaf as ECKeyParameters).parameters.n

            // r and s in the range [1,n-1]
            if (r < ECConstants.ONE || r >= n || s < ECConstants.ONE || s >= n) {
                return false
            }

            // v is e inverted mod n. With z2 = -r·v, the point z1·G + z2·Q equals k·G for a valid
            // signature, so its x mod n must equal r. An infinite point is rejected before x is
            // read.
            val v: BigInteger = BigIntegers.modOddInverseVar(n, e)
            val z1: BigInteger = s.multiply(v).mod(n)
            val z2: BigInteger = n.subtract(r).multiply(v).mod(n)

            val key: ECKeyParameters = fromWNaf as ECKeyParameters
            val p: ECPoint =
                ECAlgorithms.sumOfTwoMultiplies(
                    key.parameters.g,
                    z1,
                    (key as ECPublicKeyParameters).q,
                    z2
                ).normalize()

            if (p.isInfinity) {
                return false
            }

            p.checkNormalized()

            // valid if x (mod n) equals r
            return p.xCoord.toBigInteger().mod(n) == r
        } else {
            val e: BigInteger = BigInteger(1, reverse)

            val parameters: GOST3410Parameters =
                (fromWNaf as DSAKeyParameters).parameters as GOST3410Parameters
            // Any r or s outside 1 to q-1 falls through to false.
            val zero = BigInteger.valueOf(0)

            if (zero < r) {
                val q = parameters.q
                val p = parameters.p
                // r and s in the range [1,q-1]
                if (q > r && zero < s && q > s) {
                    // With q prime, v = e^(q-2) mod q is the inverse of e by Fermat's little
                    // theorem. z1 and z2 play the same roles as in the EC branch.
                    val v: BigInteger = e.modPow(q.subtract(BigInteger("2")), q)
                    val z1: BigInteger = s.multiply(v).mod(q)
                    val z2: BigInteger = q.subtract(r).multiply(v).mod(q)

                    // valid if ((a ^ z1) * (y ^ z2) mod p) mod q equals r
                    return parameters.a.modPow(z1, p)
                        .multiply((fromWNaf as GOST3410PublicKeyParameters).y.modPow(z2, p))
                        .mod(p).mod(q) == r
                }
            }
            return false
        }
    }

    /**
     * Both verifier methods delegate to the Tls13Verifier in pointMap: data is written to its
     * stream first, then isVerified checks the signature bytes kept in fromWNaf.
     */
    override fun getOutputStream(): OutputStream {
        return (pointMap as Tls13Verifier)
            .outputStream
    }

    @Throws(TlsFatalAlert::class)
    override fun isVerified(): Boolean {
        return (pointMap as Tls13Verifier)
            .verifySignature(fromWNaf as ByteArray)
    }

    @Throws(IOException::class)
    fun encode(output: ByteArrayOutputStream) {
        // Writes the responder ID list and then the request extensions, each behind a two-byte
        // length. A null or empty list, and null extensions, are written as length zero. Example:
        // one responder ID of 20 DER bytes gives an outer length of 22, since writeOpaque16 adds
        // its own two-byte length.
        val responderIDList: Vector<ResponderID>? =
            fromWNaf as Vector<ResponderID>?
        if (responderIDList == null || responderIDList.isEmpty()) {
            TlsUtils.writeUint16(0, output)
        } else {

            val derOut = ByteArrayOutputStream()
            for (i in 0 until responderIDList.size) {
                val responderID: ResponderID = responderIDList.elementAt(i)
                TlsUtils.writeOpaque16(responderID.getEncoded(ASN1Encoding.DER), derOut)
            }
            // checkUint16 throws when the combined size does not fit in two bytes, before anything
            // of this list reaches output.
            TlsUtils.checkUint16(derOut.size())
            TlsUtils.writeUint16(derOut.size(), output)
            derOut.writeTo(output)
        }

        // RequestExtensions requestExtensions
        val ext: Extensions? =
            pointMap as Extensions?
        if (ext == null) {
            TlsUtils.writeUint16(0, output)
        } else {
            val derEncoding = ext.getEncoded(ASN1Encoding.DER)
            TlsUtils.checkUint16(derEncoding.size)
            TlsUtils.writeUint16(derEncoding.size, output)
            output.write(derEncoding)
        }
    }

    /** Terminates the current packet, pads it to 32 bytes and starts a new one with the 0xAA marker. */
    fun finishIntermediate() {
        // The appended zero ends the packet, then zeros fill it to 32 bytes. The finished bytes
        // are copied into fromWNaf and pointMap gets a fresh list, so an earlier reference to the
        // current packet no longer receives new commands.
        val pending = pointMap as ArrayList<Byte>
        pending.add(0)
        while ((pointMap as ArrayList<Byte>).size < 32) {
            (pointMap as ArrayList<Byte>).add(0)
        }
        (fromWNaf as ArrayList<Byte>).addAll(pointMap as ArrayList<Byte>)
        pointMap = ArrayList(listOf((-86).toByte()))
    }

    companion object {

        @JvmStatic
        @Throws(TlsFatalAlert::class)
        fun parse(input: ByteArrayInputStream): WNafUtil3 {
            // Mirrors encode: each part is read as a two-byte length followed by that many bytes.
            // Each responder ID is itself opaque16-framed and must be DER exactly as received, and
            // a non-empty list is read until its bytes run out.
            val responderIDList = Vector<ResponderID>()
            val derResponderIDList =
                TlsUtils.readFully(TlsUtils.readUint16(input), input)
            if (derResponderIDList.isNotEmpty()) {
                val embeddedInput = ByteArrayInputStream(derResponderIDList)

                do {
                    val derResponderID: ByteArray = TlsUtils.readOpaque16(embeddedInput)

                    val derObject = TlsUtils.readASN1Object(derResponderID)

                    val responderID = ResponderID.getInstance(derObject)
                    TlsUtils.requireDEREncoding(responderID, derResponderID)

                    responderIDList.addElement(responderID)
                } while (embeddedInput.available() > 0)
            }

            // Empty extensions become null, so encode writes a zero length again.
            val derRequestExtensions =
                TlsUtils.readFully(TlsUtils.readUint16(input), input)
            val requestExtensions: Extensions?
            if (derRequestExtensions.isNotEmpty()) {
                val derObject = TlsUtils.readASN1Object(derRequestExtensions)

                requestExtensions =
                    Extensions.getInstance(derObject)
                TlsUtils.requireDEREncoding(
                    requestExtensions,
                    derRequestExtensions
                )
            } else {
                requestExtensions = null
            }

            // The list always comes back, possibly empty, in fromWNaf, with the extensions in
            // pointMap and role 22.
            return WNafUtil3(responderIDList, requestExtensions, 22, false)
        }

        @JvmStatic
        fun attributeRanges(
            start: Int,
            payload: ByteArray,
        ): Pair<List<IntRange>, Int> {
            // A 2-byte UInt names one attribute. A 4-byte UInt is a range with its start in the
            // high 16 bits and its end in the low 16, so 0x0000FFFF gives 0 to 65535. Other item
            // types or sizes, a non-sequence and an empty list are malformed. Callers use the
            // second value as the payload index just past the list.
            val (value, consumed) = DataElement.decode(payload, start)
            val ids = (value as? DataElement.Sequence)?.items?.map {
                val uint = it as? DataElement.UInt ?: throw Sdp.Malformed("attribute id")
                when (uint.bytes) {
                    2 -> {
                        val id = uint.value.toInt()
                        id..id
                    }

                    4 -> ((uint.value ushr 16).toInt()..(uint.value and 0xFFFF).toInt())
                    else -> throw Sdp.Malformed("attribute id size")
                }
            } ?: throw Sdp.Malformed("attribute list")
            if (ids.isEmpty()) throw Sdp.Malformed("attribute list empty")
            return ids to consumed
        }

        /** Error Response (0x01) carrying a two-byte error code. */
        @JvmStatic
        fun error(transactionId: Int, code: Int): ByteArray =
            pdu(0x01, byteArrayOf(0, code.toByte()), transactionId)

        @JvmStatic
        fun pdu(id: Int, params: ByteArray, transactionId: Int): ByteArray {
            // A five-byte header comes before the parameters: the PDU id, then the transaction id
            // and the parameter length, each big-endian 16 bits. Example: error(0x1234, 2) gives
            // 01 12 34 00 02 00 02.
            return byteArrayOf(
                id.toByte(),
                (transactionId ushr 8).toByte(), transactionId.toByte(),
                (params.size ushr 8).toByte(), params.size.toByte(),
            ) + params
        }

        @JvmStatic
        fun searchPattern(payload: ByteArray): Pair<List<UUID>, Int> {
            // The pattern is decoded from the start of the payload and must be a sequence of 1 to
            // 12 UUID elements. The returned index is where the maximum count begins.
            val (value, consumed) = DataElement.decode(payload, 0)
            val ids = (value as? DataElement.Sequence)?.items?.map {
                (it as? DataElement.Uuid)?.uuid ?: throw Sdp.Malformed("pattern")
            } ?: throw Sdp.Malformed("pattern")
            if (ids.isEmpty() || ids.size > 12) throw Sdp.Malformed("pattern size")
            return ids to consumed
        }

        @JvmStatic
        fun u16BigEndian(
            i: Int,
            payload: ByteArray,
        ): Int {
            // Reads two bytes big-endian, so 01 02 gives 258, and treats reading past the end as a
            // short request.
            if (i + 2 > payload.size) throw Sdp.Malformed("short")
            return payload[i].toInt() and 0xff shl 8 or (payload[i + 1].toInt() and 0xff)
        }

        @JvmStatic
        fun writeU16(
            stream: ByteArrayOutputStream,
            value: Int,
        ) {
            // Writes the low 16 bits of value, high byte first; any higher bits are dropped.
            stream.write(value ushr 8 and 0xff)
            stream.write(value and 0xff)
        }
    }

    /**
     * Removes the callback from the dispatcher and detaches this handle from it.
     */
    fun cancel() {
        // androidx.activity keeps the dispatcher's list and the callback's handles to itself:
        // remove() takes the callback out of the dispatcher and drops its handles.
        (fromWNaf as OnBackPressedCallback).remove()
    }

    /** Keeps a copy of the bytes under the given key and hands it to the listener. */
    fun save(
        sessionId: String,
        pk: ByteArray
    ) {

        // The copy is both stored and handed to the listener, so later changes to the caller's
        // array reach neither. A repeated sessionId replaces the earlier bytes.
        val lifespanPk = pk.copyOf(pk.size)

        (pointMap as MutableMap<String?, ByteArray?>).also {
            it.put(
                sessionId,
                lifespanPk
            )
        }

        (fromWNaf as (String, ByteArray) -> Unit)
            .invoke(sessionId, lifespanPk)
    }

    /** Parses one RFCOMM frame, drops it when malformed and passes it to the session otherwise. */
    override fun onData(
        channel: L2capLayer.Channel,
        data: ByteArray
    ) {
        // Parsing runs inside a labelled block, so every failed check just leaves frame null.
        // offset is the header length: 4 for a two-byte length field, reset to 3 for a one-byte
        // one.
        val session = fromWNaf as RfcommSession
        var frame: RfcommFrames.Frame? = null
        var offset = 4
        run parse@{
            if (data.size < 4) return@parse
            val address = data[0].toInt()
            // EA bit must be set on the address byte
            if ((address and 1) == 0) return@parse
            // Masking with 0xef clears the poll/final bit 0x10, which is read separately.
            val control = data[1].toInt() and 0xef
            val pollFinal = (data[1].toInt() and 0x10) != 0
            val lengthByte = data[2].toInt() and 0xff
            val length: Int
            // An odd length byte holds a 7-bit length. Otherwise the next byte supplies the upper
            // bits, so 00 02 gives (0 ushr 1) or (2 shl 7) = 256.
            if ((lengthByte and 1) != 0) {
                length = lengthByte ushr 1
                offset = 3
            } else {
                if (data.size < 5) return@parse
                length = (lengthByte ushr 1) or ((data[3].toInt() and 0xff) shl 7)
            }
            // Counts the bytes between the header and the trailing FCS byte.
            val available = data.size - offset - 1
            // UIH frames check only address and control
            val checked = if (control == RfcommFrames.UIH) 2 else offset
            if (RfcommFrames.fcs(checked, data) != (data[data.size - 1].toInt() and 0xff)) return@parse
            // The DLCI is the address byte without its two low bits, and bit 2 is passed on as its
            // own flag.
            val dlci = (address and 0xff) ushr 2
            var credits: Int? = null
            // One extra byte is allowed only on a UIH frame with poll/final set and a non-zero
            // DLCI, and it is then read as credits. Any other length mismatch drops the frame.
            if (available != length) {
                if (available != length + 1 || control != RfcommFrames.UIH || !pollFinal || dlci == 0) return@parse
                credits = data[offset].toInt() and 0xff
                offset++
            }
            // SABM, UA, DM, DISC, UIH
            if (control == RfcommFrames.SABM || control == 0x63 || control == 0x0f || control == RfcommFrames.DISC || control == RfcommFrames.UIH) {
                frame = RfcommFrames.Frame(
                    dlci, (address and 2) != 0, control, pollFinal, credits,
                    data.copyOfRange(offset, offset + length)
                )
            }
        }
        // Any other control value, like every failed check above, leaves frame null, so the frame
        // is logged and dropped.
        val parsed = frame ?: run {
            session.log("rfcomm: dropped a malformed frame (${data.size} bytes)")
            return
        }

        // Session handlers only queue outgoing frames and newly accepted channels while holding
        // the lock. These are transmitted and opened after the lock is released, and nothing is
        // done once the session is closed.
        val callTxlist = ArrayList<ByteArray>()
        val accepted = ArrayList<RfcommDlc>()
        synchronized(session.lock) {
            if (session.closed) return

            // DLCI 0 goes to the control handler and every other DLCI to the per-channel handler.
            if (parsed.dlci == 0) session.onControlFrame(parsed, callTxlist)
            else session.onDlcFrame(parsed, callTxlist, accepted)
        }

        callTxlist.forEach { session.transmit(it) }
        accepted.forEach { session.onOpen(it) }
    }

    /**
     * Under the session lock the session is marked closed, any pending opening is ended and the
     * DLC map is emptied, so onData stops dispatching. The removed DLCs are ended only after the
     * lock is released.
     */
    override fun onClosed(channel: L2capLayer.Channel) {
        (pointMap as RfcommL2capService).log("rfcomm: L2CAP channel closed")

        val callTx = fromWNaf as RfcommSession

        val dlcs: List<RfcommDlc> = synchronized(callTx.lock) {
            callTx.closed = true
            callTx.sessionOpen = false
            callTx.opening?.endedLocked("l2cap closed")
            callTx.opening = null

            callTx.dlcs.values.toList().also {
                callTx.dlcs.clear()
            }
        }
        dlcs.forEach { it.ended("l2cap closed") }
    }

    fun startAndWrite(tx_id: Byte, rspDslBuffer: ByteArray) {
        // Reserves four bytes so the 116 byte, the first two-byte pair and the terminator fit
        // together. An empty buffer writes one pair with 0x81. Otherwise a 0x80 pair with tx_id is
        // followed by one 0x80 pair per byte, and any of these may start a new packet.
        if ((pointMap as ArrayList<Byte>).size + 4 > 32) finishIntermediate()
        (pointMap as ArrayList<Byte>).add(116.toByte())
        if (rspDslBuffer.isEmpty()) {
            command(
                byteArrayOf(
                    0x81.toByte(),
                    tx_id
                )
            )
        }
        else {
            command(
                byteArrayOf(
                    0x80.toByte(),
                    tx_id
                )
            )
            rspDslBuffer.forEach { command(byteArrayOf(0x80.toByte(), it)) }
        }
    }

    override fun precompute(output: PreCompInfo?): PreCompInfo {
        // Role 0 remaps an existing WNAF precomputation, role 17 builds a fixed-point comb table,
        // and any other role caches an endomorphism-mapped point. Each branch returns output
        // unchanged when it is already sufficient.
        when (classId) {
            0 -> {
                val wnafPreCompInfo: WNafPreCompInfo? = output as? WNafPreCompInfo
                val source = fromWNaf as WNafPreCompInfo
                val width: Int = source.width
                val reqPreCompLen = source.preComp.size
                // The existing entry is kept when its width and both point arrays are at least as
                // large as the source's. Its promotion countdown then drops by one, stopping at
                // zero.
                if (wnafPreCompInfo != null && wnafPreCompInfo.width >= width) {
                    val preComp = wnafPreCompInfo.preComp
                    if (preComp != null && preComp.size >= reqPreCompLen) {
                        val preCompNeg = wnafPreCompInfo.preCompNeg
                        if (preCompNeg != null && preCompNeg.size >= reqPreCompLen) {
                            if (wnafPreCompInfo.promotionCountdown > 0) {
                                wnafPreCompInfo.promotionCountdown = (wnafPreCompInfo.promotionCountdown - 1)
                            }
                            return wnafPreCompInfo
                        }
                    }
                }

                // Otherwise every source point, and twice if present, is mapped through the
                // ECPointMap in pointMap. The negatives are then recomputed from the mapped points
                // rather than mapped.
                val result = WNafPreCompInfo()
                result.promotionCountdown = source.promotionCountdown

                val twice: ECPoint? = (fromWNaf as WNafPreCompInfo).twice
                if (twice != null) {
                    result.twice = (pointMap as ECPointMap).map(twice)
                }
                val preComp = (fromWNaf as WNafPreCompInfo).preComp
                val preCompLen2 = preComp.size
                val preCompResized = arrayOfNulls<ECPoint>(preCompLen2)
                for (i in preComp.indices) {
                    preCompResized[i] =
                        (pointMap as ECPointMap).map(preComp[i])
                }
                result.preComp = preCompResized
                result.width = width

                val preCompNegResized = arrayOfNulls<ECPoint>(preCompLen2)
                for (i in 0 until preCompLen2) {
                    preCompNegResized[i] =
                        preCompResized[i]!!.negate()
                }
                result.preCompNeg = preCompNegResized

                return result
            }
            17 -> {
                val c: ECCurve = fromWNaf as ECCurve
                var fpPreCompInfo: FixedPointPreCompInfo? =
                    output as? FixedPointPreCompInfo
                // Curves whose comb size exceeds 250 bits use width 6 and others width 5, with a
                // table of 2^width entries. An existing table with at least that many entries is
                // reused.
                val bits = FixedPointUtil.getCombSize(c)
                val minWidth: Int
                if (bits > 250) {
                    minWidth = 6
                } else {
                    minWidth = 5
                }
                val pow2Width = 1 shl minWidth
                if (fpPreCompInfo != null) {
                    val lookupTable = fpPreCompInfo.lookupTable
                    if (lookupTable != null && lookupTable.size >= pow2Width) {
                        return fpPreCompInfo
                    }
                }
                // d is the comb spacing, bits divided by width rounded up. Entry i of lookupVoData
                // is the point times 2^(d·i), and the extra last entry, first minus second,
                // becomes the offset. Example: 256 bits give width 6, d 43 and a 64-entry table.
                val d = (bits + minWidth - 1) / minWidth
                val lookupVoData = arrayOfNulls<ECPoint>(minWidth + 1)

                lookupVoData[0] = pointMap as ECPoint
                for (i in 1 until minWidth) {
                    lookupVoData[i] =
                        lookupVoData[i - 1]!!.timesPow2(d)
                }
                lookupVoData[minWidth] =
                    lookupVoData[0]!!.subtract(lookupVoData[1])
                c.normalizeAll(lookupVoData, 0, minWidth + 1, null)
                val lookupTable = arrayOfNulls<ECPoint>(pow2Width)

                lookupTable[0] = lookupVoData[0]
                // Starting from entry 0, each index gets the spaced point added for each of its
                // set bits, higher bits first. Example: with bit 1, index 2 = index 0 + point 1,
                // then with bit 0, index 3 = index 2 + point 0.
                var bit = minWidth - 1
                while (bit >= 0) {
                    val pos: ECPoint = lookupVoData[bit]!!
                    val step = 1 shl bit
                    var i = step
                    while (i < pow2Width) {
                        lookupTable[i] =
                            lookupTable[i - step]!!.add(pos)
                        i += step shl 1
                    }
                    --bit
                }
                // Both arrays are normalized in batches, and the table is wrapped by the curve's
                // cache-safe lookup table.
                c.normalizeAll(lookupTable, 0, pow2Width, null)
                fpPreCompInfo = FixedPointPreCompInfo()
                fpPreCompInfo.lookupTable = c.createCacheSafeLookupTable(lookupTable, 0, pow2Width)
                fpPreCompInfo.offset = lookupVoData[minWidth]
                fpPreCompInfo.width = minWidth
                return fpPreCompInfo
            }
            else -> {
                val endomorphism = fromWNaf as GLVTypeBEndomorphism
                var endoPreCompInfo: EndoPreCompInfo? = output as? EndoPreCompInfo
                // The mapped point is recomputed only when there is no entry, when the entry
                // belongs to another endomorphism object (identity compare), or when it has no
                // point.
                if (endoPreCompInfo == null || endoPreCompInfo.endomorphism !== endomorphism ||
                    endoPreCompInfo.mappedPoint == null
                ) {
                    val mappedPoint = endomorphism.pointMap
                        .map(pointMap as ECPoint)
                    endoPreCompInfo = EndoPreCompInfo()
                    endoPreCompInfo.endomorphism = endomorphism
                    endoPreCompInfo.mappedPoint = mappedPoint
                }
                return endoPreCompInfo
            }
        }
    }

    /** Builds the two-finger touch report and keeps each contact in the slot it was given. */
    fun report(contacts: ArrayList<AirPlayContact>): ByteArray {
        // ids[i] is the contact id occupying slot i and slots[i] its last reported state, and both
        // persist between calls. When ids repeat, the first contact in the list is kept.
        val slots = pointMap as Array<AirPlayHid.TouchSlot?>
        val ids = fromWNaf as Array<Int?>
        val byId = LinkedHashMap<Int, AirPlayContact>()
        for (contact in contacts) {
            if (!byId.containsKey(contact.id)) {
                byId[contact.id] = contact
            }
        }
        // only slots that were free before this report may take a new contact
        val freeBefore = BooleanArray(2) { ids[it] == null }
        // Tracked contacts missing from this list are reported lifted at their last position.
        // Present ones update in place and give up their slot when lifted.
        for (i in 0 until 2) {
            val id = ids[i] ?: continue
            val contact = byId.remove(id)
            val slot = slots[i]
            if (contact == null) {
                slots[i] = AirPlayHid.TouchSlot(false, slot?.x ?: 0.0, slot?.y ?: 0.0)
                ids[i] = null
            } else {
                slots[i] = AirPlayHid.TouchSlot(contact.down, contact.x, contact.y)
                if (!contact.down) {
                    ids[i] = null
                }
            }
        }
        // New touching contacts take free slots in list order, lifted ones never take a slot, and
        // contacts beyond two are not reported. Example: slot 0 held id 4, and the list has id 4
        // lifted and id 9 down. Slot 0 reports the lift and is freed, and id 9 goes to slot 1,
        // since slot 0 was not free before.
        for (contact in byId.values) {
            if (!contact.down) continue
            val free = (0 until 2).firstOrNull { freeBefore[it] && ids[it] == null } ?: break
            ids[free] = contact.id
            slots[free] = AirPlayHid.TouchSlot(true, contact.x, contact.y)
        }
        val slotList = slots.toList()
        // Six bytes per slot: slot index, touching flag, then x and y as 16-bit little-endian
        // values after clamping negatives to 0 and rounding. Example: x 300.4 gives 2C 01.
        val out = ByteArray(12)
        for (i in 0 until 2) {
            val base = i * 6
            out[base] = i.toByte()
            val slot = slotList.getOrNull(i) ?: continue
            out[base + 1] = (if (slot.touching) 1 else 0).toByte()
            val x = Math.round(if (slot.x < 0.0) 0.0 else slot.x).toInt()
            out[base + 2] = (x and 0xff).toByte()
            out[base + 3] = ((x ushr 8) and 0xff).toByte()
            val y = Math.round(if (slot.y < 0.0) 0.0 else slot.y).toInt()
            out[base + 4] = (y and 0xff).toByte()
            out[base + 5] = ((y ushr 8) and 0xff).toByte()
        }
        return out
    }

    /** Builds the 8-bit multiplication table for H; nothing is done when H is unchanged (constant-time compare). */
    fun init(h: ByteArray) {
        val table = pointMap as Array<LongArray>?
        var i = 2
        if (table == null) {
            pointMap = Array(256) { LongArray(2) }
        } else {
            val previous = fromWNaf as ByteArray
            // Later calls compare the first 16 bytes of h with the stored copy by OR-ing their
            // XORs, and the test is -1 only when that OR is zero. Example: diff 0 gives (0 - 1)
            // shr 31 = -1 and returns; diff 5 gives (2 or 1) - 1 = 2, which shifts to 0, so the
            // table is rebuilt.
            var diff = 0
            for (j in 0 until 16) {
                diff = diff or (previous[j].toInt() xor h[j].toInt())
            }
            if (((((diff ushr 1) or (diff and 1)) - 1) shr 31).toByte().toInt() != 0) {
                return
            }
        }
        // A private 16-byte copy of H is kept for the next comparison, so later changes to the
        // caller's array do not affect it.
        val copy = ByteArray(16)
        fromWNaf = copy
        for (j in 0 until 16) {
            copy[j] = h[j]
        }
        val stored = fromWNaf as ByteArray
        val first = (pointMap as Array<LongArray>)[1]
        var off = 0
        // Entry 1 is loaded from H as two big-endian longs, high half first. It is then shifted by
        // 7 bits, with the bits shifted out folded back in.
        for (j in 0 until 2) {
            first[j] = Pack.bigEndianToLong(stored, off)
            off += 8
        }
        val one = (pointMap as Array<LongArray>)[1]
        val hi = one[0]
        val lo = one[1]
        val carry = lo shl 57
        one[0] = (carry ushr 7) xor ((hi ushr 7) xor carry xor (carry ushr 1) xor (carry ushr 2))
        one[1] = (hi shl 57) or (lo ushr 7)
        // Entry 0 stays zero. For each even i, entry i is entry i/2 shifted up one bit, with the
        // first word's top bit folded back through the constant and setting the second word's low
        // bit, and entry i+1 is entry i XOR entry 1.
        while (i < 256) {
            val tables = pointMap as Array<LongArray>
            val half = tables[i shr 1]
            val current = tables[i]
            val a = half[0]
            val b = half[1]
            val sign = a shr 63
            val c0 = ((a xor (-0x1f00000000000000L and sign)) shl 1) or (b ushr 63)
            current[0] = c0
            val c1 = (b shl 1) or -sign
            current[1] = c1
            val base = tables[1]
            val next = tables[i + 1]
            next[0] = c0 xor base[0]
            next[1] = base[1] xor c1
            i += 2
        }
    }

    /**
     * Requires the table from init. Starting from the entry for byte 15, each lower byte shifts
     * the 128-bit accumulator right by 8 bits, folds the eight dropped bits back with shifts of 0,
     * 1, 2 and 7, and XORs in that byte's entry. The result overwrites h in place as two
     * big-endian longs.
     */
    fun multiplyH(h: ByteArray) {
        val table = pointMap as Array<LongArray>
        val H = table[h[15].toInt() and 255]
        var vH = H[0]
        var zH = H[1]
        for (idx in 14 downTo 0) {
            val B = table[h[idx].toInt() and 255]
            val RsignH = zH shl 56
            zH = ((zH ushr 8) or (vH shl 56)) xor B[1]
            vH =
                (vH ushr 8) xor B[0] xor RsignH xor (RsignH ushr 1) xor (RsignH ushr 2) xor (RsignH ushr 7)
        }
        Pack.longToBigEndian(
            vH,
            h, 0
        )
        Pack.longToBigEndian(
            zH,
            h, 8
        )
    }
}
