/*
 * Unit tests of ObjectsCompat's pure helpers, called directly with fake inputs and no device. They
 * cover the Wi-Fi Direct creation plan and its retries, decoding of notification frames and
 * splitting them for a link, the display dictionary and its insets, packet classification, the
 * probe request and channel arithmetic, the handoff summary text and the chip scan over a fake
 * bus.
 */
package androidx.core.util

import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import com.evvelin.xcertplay.airplay.AirPlayInsets
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2Parameter
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException
import com.evvelin.xcertplay.network.P2pCreateRejected
import com.evvelin.xcertplay.network.P2pCreationMode
import com.evvelin.xcertplay.network.P2pCreationRequest
import com.evvelin.xcertplay.network.TcpPacketClass
import com.evvelin.xcertplay.orchestration.WifiHandoff
import com.evvelin.xcertplay.transport.I2cNackKind
import com.evvelin.xcertplay.transport.I2cTransport
import com.evvelin.xcertplay.transport.I2cTransportException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The helper bag's pure rules, through ObjectsCompat's own entry points. */
class ObjectsCompatTest {

    @Test
    fun wifiDirectPlanTriesAlignedThenFixedChannelsAndRetriesBusyOnce() {
        val tried = ArrayList<P2pCreationRequest>()
        var recovered = 0
        // The last lambda stands in for group creation: throwing P2pCreateRejected rejects that
        // request, and returning normally accepts it. The second argument counts the recovery
        // calls.
        val chosen = ObjectsCompat.create(2437, { recovered++ }, null, true) { request ->
            tried.add(request)
            // Generic error on every channel plan step, one busy on the first: only SYSTEM_DEFAULT succeeds.
            if (request.mode != P2pCreationMode.SYSTEM_DEFAULT) {
                // The first rejection carries code 2 and every later one code 0. The 2437 repeated
                // at the head of the expected list is the one retry after that first rejection.
                throw P2pCreateRejected(if (tried.size == 1) 2 else 0, "no")
            }
        }
        // The expected order is the aligned frequency twice, then four fixed channels, then the
        // system default with no frequency.
        assertEquals(
            listOf(2437, 2437, 2412, 2462, 5180, 5745, null),
            tried.map { it.frequencyMHz },
        )
        assertEquals(P2pCreationMode.ALIGNED_2_GHZ, tried[0].mode)
        assertEquals(P2pCreationRequest(P2pCreationMode.SYSTEM_DEFAULT, null), chosen)
        // Six, the number of rejected requests before the system default is accepted.
        assertEquals(6, recovered)
    }

    @Test
    fun iap2NotificationsDecodeTheirParameters() {
        fun frame(id: Int, vararg p: Iap2Parameter) = Iap2Frame(id, Iap2ParameterList(p.toList()).encode())
        // The trailing NUL in the string parameter is dropped. No Bluetooth parameter is present,
        // so bluetoothMac is null.
        val dti = ObjectsCompat.deviceTransportIdentifier(frame(0x4e0e, Iap2Parameter(1, "usb-1\u0000".toByteArray())))
        assertEquals(null, dti.bluetoothMac)
        assertEquals("usb-1", dti.usbTransportIdentifier)
        // A one-byte value of 1 reads as true. A value of 2 and a missing parameter both throw
        // Iap2ProtocolException.
        assertEquals(true, ObjectsCompat.wirelessCarPlayAvailability(frame(0x4e0d, Iap2Parameter(0, byteArrayOf(1)))))
        assertThrows(Iap2ProtocolException::class.java) {
            ObjectsCompat.wirelessCarPlayAvailability(frame(0x4e0d, Iap2Parameter(0, byteArrayOf(2))))
        }
        assertThrows(Iap2ProtocolException::class.java) { ObjectsCompat.wirelessCarPlayAvailability(frame(0x4e0d)) }
        // The pieces are at most 40 bytes and sum to 100, so they cover more than the 94-byte
        // payload alone.
        val chunks = ObjectsCompat.splitForLink(Iap2Frame(0x4e0d, ByteArray(94)), 40)
        assertEquals(listOf(40, 40, 20), chunks.map { it.size })
    }

    @Test
    fun displayDictionaryFillsPhysicalSizeAndViewArea() {
        val config = AirPlayDisplayConfig(1280, 720, null, null, 60, null, 1, AirPlayInsets(0, 0, 100, 0), null, null, null)
        val entry = ObjectsCompat.displayEntry(config, 1, "u")
        // 113 matches 200 × 720 / 1280 = 112.5, rounded up.
        assertEquals(200, entry["widthPhysical"])
        assertEquals(113, entry["heightPhysical"])
        assertEquals(60, entry["maxFPS"])
        val view = (entry["viewAreas"] as List<*>)[0] as Map<*, *>
        // The 100-pixel inset leaves 1280 − 100 = 1180 pixels and moves the view area's origin to
        // x = 100.
        assertEquals(1180, view["widthPixels"])
        assertEquals(100, view["originXPixels"])
        assertEquals(30, ObjectsCompat.alignDownInsets(1080, config, 1920, AirPlayInsets(20, 0, 0, 0))?.top)
    }

    @Test
    fun packetClassProbeRequestAndChannelMaths() {
        // A 60-byte buffer with only two bytes set is enough for classify to report TCP_SYN_ACK.
        val syn = ByteArray(60).also { it[6] = 6; it[53] = 0x12 }
        assertEquals(TcpPacketClass.Kind.TCP_SYN_ACK, ObjectsCompat.classify(0, syn))
        // The "%wlan0" scope is dropped from the Host header and the port is appended. The colons
        // are dropped from the device ID, so "AA:BB" becomes "AABB".
        val request = ObjectsCompat.connectProbeRequest("[fe80::1%wlan0]", "1.0", 7000, "AA:BB")
        assertEquals(true, request.contains("Host: [fe80::1]:7000\r\n"))
        assertEquals(true, request.contains("AirPlay-Receiver-Device-ID: AABB\r\n"))
        assertEquals(2437, ObjectsCompat.wifiChannelToFrequencyMhz(6, 1))
        assertEquals(149, ObjectsCompat.wifiFrequencyMhzToChannel(5745))
        // Seven consecutive ports starting at 65530, wrapping from 65535 to 0.
        assertEquals(listOf(65530, 65531, 65532, 65533, 65534, 65535, 0), ObjectsCompat.candidates(65530))
    }

    @Test
    fun handoffSummaryPrintsNullLabelsAndUnknownChannel() {
        // Null fields are printed as the word "null", and a channel of 0 is printed as "unknown".
        val evidence = ObjectsCompat.on5703(WifiHandoff.Evidence(), "WPA2", null, 0, 8, 10, null, true)
        assertEquals(
            "tx 0x5703 security=WPA2 band=null channel=unknown ssidLen=8 passLen=10 fp=null verified=true",
            ObjectsCompat.summary(evidence),
        )
    }

    @Test
    fun mfiScanFindsTheChipThatAnswersAVersion() {
        val bus = object : I2cTransport {
            override fun transaction(address7: Int, write: ByteArray, readLength: Int): ByteArray {
                // Only address 0x11 answers; every other address gets an address NACK. Zero-length
                // reads get an empty array and other reads the single byte 5, so scan must settle
                // on 0x11.
                if (address7 != 0x11) throw I2cTransportException.Nack("nack", I2cNackKind.ADDRESS)
                return if (readLength == 0) ByteArray(0) else byteArrayOf(5)
            }
        }
        assertEquals(0x11, ObjectsCompat.scan(bus).address7Bit)
    }
}
