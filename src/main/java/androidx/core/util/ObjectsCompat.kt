/*
 * Collects stateless helpers for an Android receiver of wireless CarPlay and AirPlay sessions, all
 * exposed as static methods. The largest flow is Wi-Fi Direct group creation. create orders
 * candidate frequencies through rememberedFrequency, planChannel, planTwoGhz and planFiveGhz,
 * which share one seen-frequency set, then tries each request through caller-supplied attempt and
 * recover callbacks. Other helpers build AirPlay Bonjour and display dictionaries, parse and split
 * iAP2 frames, probe I2C addresses for an MFi coprocessor, pick hotspot modes, convert Wi-Fi
 * channels and frequencies, and format handoff evidence. State beyond parameters lives only in the
 * four JvmField statics and in two SharedPreferences files, one of which prefs and renewDone
 * share.
 */
package androidx.core.util

import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build

import androidx.core.view.MenuHostHelper

import com.evvelin.xcertplay.airplay.AirPlayConfig
import com.evvelin.xcertplay.airplay.AirPlayDisplayConfig
import com.evvelin.xcertplay.airplay.AirPlayDisplaySettings
import com.evvelin.xcertplay.airplay.AirPlayIdentity
import com.evvelin.xcertplay.airplay.AirPlayInsets
import com.evvelin.xcertplay.airplay.AirPlayPeerDiagnostics
import com.evvelin.xcertplay.airplay.SteeringWheelKeys
import com.evvelin.xcertplay.airplay.WheelAction
import com.evvelin.xcertplay.compat.RealApi
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.message.Iap2DeviceTransportIdentifier
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException
import com.evvelin.xcertplay.iap2.wire.Iap2WireCodec
import com.evvelin.xcertplay.mfi.MfiAuthenticationClient
import com.evvelin.xcertplay.mfi.MfiDeviceScanner
import com.evvelin.xcertplay.mfi.MfiDiscoveredChip
import com.evvelin.xcertplay.mfi.MfiDiscoveryError
import com.evvelin.xcertplay.mfi.MfiDiscoveryResult
import com.evvelin.xcertplay.network.LegacySoftApManager
import com.evvelin.xcertplay.network.P2pCreateRejected
import com.evvelin.xcertplay.network.P2pCreationMode
import com.evvelin.xcertplay.network.P2pCreationRequest
import com.evvelin.xcertplay.network.P2pLegacyChannel
import com.evvelin.xcertplay.network.SystemHotspotProbe
import com.evvelin.xcertplay.network.TcpPacketClass
import com.evvelin.xcertplay.orchestration.MfiCoprocessorNotFoundException
import com.evvelin.xcertplay.orchestration.WifiHandoff
import com.evvelin.xcertplay.orchestration.WirelessAdvertConsistency
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode
import com.evvelin.xcertplay.transport.I2cTransport
import com.evvelin.xcertplay.transport.I2cTransportException
import com.evvelin.xcertplay.transport.Iap2IdentificationConfig
import com.renbedor.v11.CarBluetoothAudio

import java.io.InputStreamReader
import java.lang.reflect.Method
import java.util.BitSet

import kotlin.math.roundToInt

/**
 * The class is abstract and declares no instance members, so callers reach everything through the
 * companion's JvmStatic functions or the nested object.
 */
abstract class ObjectsCompat {

    /**
     * java.util.Objects first exists on API 19, so this call sits in its own object and is only
     * invoked from equals once the SDK check passes.
     */
    object Api19Impl {
        @JvmStatic
        fun equals(a: Any?, b: Any?): Boolean = java.util.Objects.equals(a, b)
    }

    companion object {
        /**
         * JvmField on a companion property makes it a public static field of ObjectsCompat itself,
         * read and written directly from Java without accessors; the same holds for the three
         * fields below.
         */
        @JvmField
        var sGetLayoutDirectionMethod: Method? = null

        @JvmField
        var sGetLayoutDirectionMethodFetched: Boolean = false

        @JvmField
        var sSetLayoutDirectionMethod: Method? = null

        @JvmField
        var sSetLayoutDirectionMethodFetched: Boolean = false

        /**
         * Combines four bytes big-endian, most significant first, so bytes 00 00 01 02 at offset
         * give 258. A leading byte of 0x80 or more gives a negative Int, and fewer than four bytes
         * from offset throw ArrayIndexOutOfBoundsException.
         */
        @JvmStatic
        fun readU32Be(offset: Int, bytes: ByteArray): Int =
            ((bytes[offset].toInt() and 0xff) shl 24) or
                ((bytes[offset + 1].toInt() and 0xff) shl 16) or
                ((bytes[offset + 2].toInt() and 0xff) shl 8) or
                (bytes[offset + 3].toInt() and 0xff)

        /** True when [bytes] begins with the 00 00 00 01 start code. */
        @JvmStatic
        fun startsWithStartCode(bytes: ByteArray): Boolean =
            bytes.size >= 4 && bytes[0].toInt() == 0 && bytes[1].toInt() == 0 &&
                bytes[2].toInt() == 0 && bytes[3].toInt() == 1

        /**
         * Entries in SteeringWheelKeys.byKeyCode win over the built-in table, so a configured code
         * can remap or add a wheel button; null means neither source knows the code.
         */
        @JvmStatic
        fun actionFor(keyCode: Int): WheelAction? {
            return SteeringWheelKeys.byKeyCode[keyCode] ?: builtInAction(keyCode)
        }

        /**
         * The map keeps insertion order, so TXT keys come out in the order listed. pk is the
         * public key as lower-case hex from toHexString, and features comes from CarBluetoothAudio
         * depending on the carBluetoothAudio flag; flags and protovers are fixed strings.
         */
        @JvmStatic
        fun airPlayTxtRecords(config: AirPlayConfig, identity: AirPlayIdentity, carBluetoothAudio: Boolean): LinkedHashMap<String, String> =
            linkedMapOf(
                "deviceid" to config.deviceId,
                "features" to CarBluetoothAudio.bonjourFeatures(carBluetoothAudio),
                "flags" to "0x4",
                "model" to config.model,
                "srcvers" to config.sourceVersion,
                "protovers" to "1.1",
                "pi" to identity.pairingId,
                "pk" to toHexString(identity.publicKey),
            )

        /** Scales [insets] from the configured display size to [targetHeight] x [targetWidth]. */
        @JvmStatic
        fun alignDownInsets(
            targetHeight: Int,
            config: AirPlayDisplayConfig,
            targetWidth: Int,
            insets: AirPlayInsets?,
        ): AirPlayInsets? {
            // Each edge scales by its own axis ratio. With a 1280x720 configuration and a target
            // 1920 wide by 1080 high, a top inset of 60 becomes 90 and a left inset of 100 becomes
            // 150. Null insets pass through as null.
            if (insets == null) return null
            // Values become Double before dividing so fractional ratios survive until roundToInt,
            // which rounds ties up.
            val height = config.heightPixels.toDouble()
            val width = config.widthPixels.toDouble()
            return AirPlayInsets(
                (insets.top * targetHeight.toDouble() / height).roundToInt(),
                (insets.bottom * targetHeight.toDouble() / height).roundToInt(),
                (insets.left * targetWidth.toDouble() / width).roundToInt(),
                (insets.right * targetWidth.toDouble() / width).roundToInt(),
            )
        }

        /**
         * Characters outside ASCII are not rejected; the JDK encoder replaces each one with a '?'
         * byte.
         */
        @JvmStatic
        fun asciiBytes(text: String): ByteArray = text.toByteArray(Charsets.US_ASCII)

        /**
         * Builds one audio format dictionary. audioInputFormats is left out entirely when
         * inputFormats is null rather than stored as a null value, so the map has three or four
         * keys.
         */
        @JvmStatic
        fun audioFormatEntry(
            type: Int,
            audioType: String,
            outputFormats: Int,
            inputFormats: Int?,
        ): LinkedHashMap<String, Any?> {
            val entry = linkedMapOf<String, Any?>(
                "type" to type,
                "audioType" to audioType,
                "audioOutputFormats" to outputFormats,
            )
            if (inputFormats != null) {
                entry["audioInputFormats"] = inputFormats
            }
            return entry
        }

        /**
         * Both latencies are always 0 as Long values. audioType, when given, is appended after
         * them and so comes last in iteration order.
         */
        @JvmStatic
        fun audioLatencyEntry(type: Int, audioType: String?): LinkedHashMap<String, Any?> {
            val entry = linkedMapOf<String, Any?>(
                "type" to type,
                "inputLatencyMicros" to 0L,
                "outputLatencyMicros" to 0L,
            )
            if (audioType != null) {
                entry["audioType"] = audioType
            }
            return entry
        }

        /**
         * Codes not listed here yield null, which actionFor also returns when SteeringWheelKeys
         * has no entry. Several codes can share an action; five codes all map to PLAY_PAUSE.
         */
        @JvmStatic
        fun builtInAction(keyCode: Int): WheelAction? = when (keyCode) {
            231, 304, 312 -> WheelAction.SIRI
            79, 85, 353, 126, 127 -> WheelAction.PLAY_PAUSE
            87 -> WheelAction.NEXT
            88 -> WheelAction.PREVIOUS
            else -> null
        }

        /**
         * Returns hotspot modes in preference order and never an empty list: the early return
         * gives WIFI_P2P alone, and the final step adds WIFI_P2P whenever nothing else qualified.
         * For example, on SDK 27 with soft AP off, Wi-Fi off and external Wi-Fi allowed, the
         * result is EXTERNAL_WIFI then LOCAL_ONLY_HOTSPOT. WIFI_P2P is dropped there because of
         * the wifi_off blocker.
         */
        @JvmStatic
        fun candidates(context: Context, manualSsid: String?, externalWifiAllowed: Boolean): List<WirelessHotspotMode> {
            // A null probe result counts as off, because only an explicit true matches.
            val softApOn = SystemHotspotProbe.isOnOrStarting(context) == true
            // Either a saved network from SystemHotspotProbe.read or a non-blank manualSsid
            // counts as a manual network.
            val hasManualNetwork = !(SystemHotspotProbe.read(context) == null && (manualSsid == null || manualSsid.isBlank()))
            val sdk = RealApi.SDK_INT
            val canWriteSettings = LegacySoftApManager.canWriteSettings(context)
            // Stays null when the Wi-Fi service is missing or the call throws. Only an explicit
            // false later blocks P2P, so an unknown state never does.
            val wifiEnabled: Boolean? = runCatching {
                (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.isWifiEnabled
            }.getOrNull()
            // On SDK 26 to 28, a running soft AP without any manual network leaves Wi-Fi Direct as
            // the only option and skips the list building below.
            if (sdk in 26..28 && softApOn && !hasManualNetwork) {
                return listOf(WirelessHotspotMode.WIFI_P2P)
            }
            return buildList {
                // MANUAL needs both a running soft AP and a manual network; EXTERNAL_WIFI needs
                // the soft AP off and an SDK below 29.
                if (softApOn && hasManualNetwork) {
                    add(WirelessHotspotMode.MANUAL)
                }
                if (externalWifiAllowed && !softApOn && sdk < 29) {
                    add(WirelessHotspotMode.EXTERNAL_WIFI)
                }
                // Below SDK 29, local-only hotspot needs SDK 26 or later, or canWriteSettings true
                // on older releases; from SDK 29 it is never offered.
                if (sdk < 29 && (sdk >= 26 || canWriteSettings)) {
                    add(WirelessHotspotMode.LOCAL_ONLY_HOTSPOT)
                }
                // Only null versus non-null matters for the blocker text. It applies only below
                // SDK 29, where an active soft AP or disabled Wi-Fi suppresses WIFI_P2P.
                var blocker: String? = null
                if (sdk < 29) {
                    if (softApOn) {
                        blocker = "softap_on"
                    } else if (wifiEnabled == false) {
                        blocker = "wifi_off"
                    }
                }
                // isEmpty refers to the list being built. A blocker is therefore ignored when no
                // other mode was added, which keeps the result non-empty.
                if (blocker == null || isEmpty()) {
                    add(WirelessHotspotMode.WIFI_P2P)
                }
            }
        }

        /** Classifies an IPv6 datagram starting at [offset] by its Next Header and TCP flags. */
        @JvmStatic
        fun classify(offset: Int, packet: ByteArray): TcpPacketClass.Kind {
            // 40 bytes is the fixed IPv6 header, and anything shorter is OTHER. Only the fixed
            // header's Next Header is inspected, so a datagram with extension headers before TCP
            // is not recognised as TCP.
            if (packet.size - offset < 40) return TcpPacketClass.Kind.OTHER
            val next = packet[offset + 6].toInt() and 0xff   // Next Header

            return when (next) {
                6 -> { // TCP
                    // The TCP header starts right after the 40-byte IPv6 header, and its flags
                    // byte is the fourteenth TCP byte, at offset plus 53. A TCP datagram too short
                    // to hold it is TCP_OTHER.
                    if (packet.size - offset < 54) return TcpPacketClass.Kind.TCP_OTHER
                    val flags = packet[offset + 53].toInt() and 0xff
                    // The flag bits are RST 0x04, SYN 0x02 and ACK 0x10. RST is checked first, so
                    // a segment with both RST and SYN set is TCP_RST. Flags 0x12 give TCP_SYN_ACK
                    // and 0x02 gives TCP_SYN.
                    val rst = flags and 0x04 != 0
                    val syn = flags and 0x02 != 0
                    val ack = flags and 0x10 != 0
                    when {
                        rst -> TcpPacketClass.Kind.TCP_RST
                        syn && ack -> TcpPacketClass.Kind.TCP_SYN_ACK
                        syn -> TcpPacketClass.Kind.TCP_SYN
                        else -> TcpPacketClass.Kind.TCP_OTHER
                    }
                }
                // Next Header 58 is ICMPv6; this class needs no length beyond the 40-byte header.
                58 -> TcpPacketClass.Kind.ICMP6
                else -> TcpPacketClass.Kind.OTHER
            }
        }

        /**
         * Sizes the result in a first pass, then copies each array at the running offset. [1, 2]
         * and [3] give [1, 2, 3], and no arguments give an empty array.
         */
        @JvmStatic
        fun concatBytes(vararg arrays: ByteArray): ByteArray {
            var total = 0
            for (array in arrays) {
                total += array.size
            }
            val result = ByteArray(total)
            var position = 0
            for (array in arrays) {
                array.copyInto(result, position)
                position += array.size
            }
            return result
        }

        @JvmStatic
        fun connectProbeRequest(host: String, sourceVersion: String, port: Int, deviceId: String): String {
            // Brackets and an IPv6 zone suffix are stripped before validation, so [fe80::1%wlan0]
            // becomes fe80::1. All checks below run on this bare host.
            val unbracketed = host.removeSurrounding("[", "]")
            val bareHost = unbracketed.substringBefore('%')
            // Each require throws IllegalArgumentException with its message. They run in this
            // order, so the first failing check decides which message the caller sees.
            require(!bareHost.isBlank()) { "host must not be blank" }
            require(port in 1..65535) { "port must be in 1..65535" }
            require(sourceVersion.isNotEmpty()) { "sourceVersion must not be empty" }
            // A carriage return or line feed in a header value would end that header line early
            // and start a new one, so each value is checked for both.
            require(!(sourceVersion.contains('\r') || sourceVersion.contains('\n'))) {
                "sourceVersion must not contain a line break"
            }
            require(!(bareHost.contains('\r') || bareHost.contains('\n'))) { "host must not contain a line break" }
            // Colons are removed, so a device ID of AA:BB:CC:DD:EE:FF is sent as AABBCCDDEEFF.
            // Only emptiness and line breaks are checked afterward.
            val hexId = deviceId.replace(":", "")
            require(hexId.isNotEmpty()) { "deviceId must contain a hexadecimal value" }
            require(!(hexId.contains('\r') || hexId.contains('\n'))) { "deviceId must not contain a line break" }
            // A host that still contains a colon is an IPv6 literal and is bracketed again, giving
            // [fe80::1]:7000 for port 7000. A name or IPv4 host gives host:7000.
            val hostHeader = if (bareHost.contains(':')) "[$bareHost]:$port" else "$bareHost:$port"
            // The request has no body and ends with an empty line. Connection: close asks the peer
            // to close after one response.
            return "GET /ctrl-int/1/connect HTTP/1.1\r\nHost: " + hostHeader +
                "\r\nUser-Agent: AirPlay/" + sourceVersion +
                "\r\nAirPlay-Receiver-Device-ID: " + hexId +
                "\r\nConnection: close\r\n\r\n"
        }

        /**
         * Builds an ordered plan of group creation requests with no repeated frequency and tries
         * them in turn through attempt. With no previous request and currentFrequency 2437, the
         * plan is ALIGNED_2_GHZ 2437, FIXED_2_GHZ 2412 and 2462, FIXED_5_GHZ 5180 and 5745, then
         * SYSTEM_DEFAULT. With 5200 it is ALIGNED_5_GHZ 5200, then 5180, 5745, 2437, 2412, 2462
         * and SYSTEM_DEFAULT.
         */
        @JvmStatic
        @Throws(P2pCreateRejected::class)
        fun create(
            currentFrequency: Int?,
            recover: () -> Unit,
            previous: P2pCreationRequest?,
            fiveGhzSupported: Boolean?,
            attempt: (P2pCreationRequest) -> Unit,
        ): P2pCreationRequest {
            // Only a definite false skips the 5 GHz entries; null still plans them.
            val skipFiveGhz = fiveGhzSupported == false
            // Accepts 2412 to 2462 MHz in 5 MHz steps, the same set rememberedFrequency maps to 2
            // GHz, so 2417 is aligned but 2467 is not.
            val alignedTwoGhz = currentFrequency != null && currentFrequency in 2412..2462 &&
                (currentFrequency - 2412) % 5 == 0
            val alignedFiveGhz = listOf(5180, 5200, 5220, 5240, 5745, 5765, 5785, 5805, 5825).contains(currentFrequency)
            val seen = LinkedHashSet<Int>()
            val plan = buildList<P2pCreationRequest> {
                // A previous system-default request is replayed first as it is. The final check
                // then finds it in the plan and adds no second default.
                if (previous != null && previous.mode == P2pCreationMode.SYSTEM_DEFAULT && previous.frequencyMHz == null) {
                    add(previous)
                } else if (previous != null) {
                    val previousFrequency = previous.frequencyMHz
                    if (previousFrequency != null) {
                        // A previous fixed frequency is reused only when rememberedFrequency
                        // accepts it, and it goes in before the aligned entries. If it equals
                        // currentFrequency, the seen set keeps its FIXED mode and drops the
                        // aligned one.
                        val remembered = rememberedFrequency(previousFrequency)
                        if (remembered != null) {
                            planChannel(seen, this, remembered.mode, checkNotNull(remembered.frequencyMHz))
                        }
                    }
                }
                if (alignedTwoGhz) {
                    planChannel(seen, this, P2pCreationMode.ALIGNED_2_GHZ, requireNotNull(currentFrequency))
                }
                if (alignedFiveGhz) {
                    planChannel(seen, this, P2pCreationMode.ALIGNED_5_GHZ, requireNotNull(currentFrequency))
                }
                // The band of the current frequency comes first among the fallbacks. An aligned 2
                // GHz frequency puts the 2 GHz fallbacks before the 5 GHz ones, and every other
                // case puts 5 GHz first.
                if (alignedTwoGhz) {
                    planTwoGhz(seen, this)
                    planFiveGhz(skipFiveGhz, seen, this)
                } else {
                    planFiveGhz(skipFiveGhz, seen, this)
                    planTwoGhz(seen, this)
                }
                // Ensures exactly one SYSTEM_DEFAULT is in the plan, appended last unless the
                // previous request already supplied it, so the plan is never empty.
                if (none { it.mode == P2pCreationMode.SYSTEM_DEFAULT }) {
                    add(P2pCreationRequest(P2pCreationMode.SYSTEM_DEFAULT, null))
                }
            }
            var index = 0
            // This flag spans the whole plan, so only one busy retry happens in total, not one per
            // request. A second busy rejection is rethrown because its reason is not 0.
            var retriedBusy = false
            for (request in plan) {
                val next = index + 1
                while (true) {
                    try {
                        // A normal return from attempt counts as success and returns the request
                        // used. Only P2pCreateRejected is caught, so any other exception from
                        // attempt propagates immediately.
                        attempt(request)
                        return request
                    } catch (rejected: P2pCreateRejected) {
                        val reason = rejected.reason
                        // Busy (2) gets a single retry of the same request after recovery.
                        if (reason == 2 && !retriedBusy) {
                            recover()
                            retriedBusy = true
                            continue
                        }
                        // Only a generic error (0) moves on to the next planned request.
                        if (reason != 0 || index >= plan.lastIndex) {
                            throw rejected
                        }
                        // recover runs before each next request as well as before the busy retry,
                        // so two attempts never run back to back without recover between them.
                        recover()
                        index = next
                        break
                    }
                }
            }
            throw IllegalStateException("No Wi-Fi Direct creation mode attempted")
        }

        /**
         * Tries the given legacy channels in order and then the system default, with the same
         * single busy retry and generic-error fallthrough as create. The first channel that
         * isUsable rejects ends the fixed channels. For channels 1, 6 and 11 with 6 unusable,
         * channel 1 is tried, then 6 and 11 are skipped and only the system default remains.
         */
        @JvmStatic
        @Throws(P2pCreateRejected::class)
        fun createLegacyForced(
            channels: List<Int>,
            isUsable: (Int?) -> Boolean,
            recover: () -> Unit,
            attempt: (P2pCreationRequest) -> Unit,
        ): P2pCreationRequest {
            // A trailing null stands for the system default channel.
            val choices = channels + listOf<Int?>(null)
            var index = 0
            // Once false it stays false, so every later non-null channel is skipped and only the
            // trailing null is still attempted.
            var stillEligible = true
            var retriedBusy = false
            for (channel in choices) {
                val next = index + 1
                if (channel == null || stillEligible) {
                    // isUsable is evaluated before the null check, so it is also called with null
                    // for the trailing entry, but its answer is ignored there.
                    if (!isUsable(channel) && channel != null) {
                        index = next
                        stillEligible = false
                        continue
                    }
                    // A channel that P2pLegacyChannel cannot convert yields a null frequency and
                    // so a SYSTEM_DEFAULT request. 5000 MHz and above counts as 5 GHz, and
                    // everything below as 2 GHz.
                    val frequency = if (channel != null) P2pLegacyChannel.frequencyOf(channel) else null
                    val request = when {
                        frequency == null -> P2pCreationRequest(P2pCreationMode.SYSTEM_DEFAULT, null)
                        frequency >= 5000 -> P2pCreationRequest(P2pCreationMode.FIXED_5_GHZ, frequency)
                        else -> P2pCreationRequest(P2pCreationMode.FIXED_2_GHZ, frequency)
                    }
                    while (true) {
                        try {
                            attempt(request)
                            return request
                        } catch (rejected: P2pCreateRejected) {
                            val reason = rejected.reason
                            // retriedBusy is shared across all choices, as in create, so the whole
                            // call allows one busy retry.
                            if (reason == 2 && !retriedBusy) {
                                recover()
                                retriedBusy = true
                                continue
                            }
                            // Compared against choices, which includes the trailing null, so a
                            // generic error on the last fixed channel still falls through to the
                            // system default.
                            if (reason != 0 || index >= choices.lastIndex) {
                                throw rejected
                            }
                            recover()
                            break
                        }
                    }
                }
                // Advances the position for skipped ineligible channels and after a break
                // following a generic error; the unusable-channel path sets index itself before
                // its continue.
                index = next
            }
            throw IllegalStateException("No Wi-Fi Direct creation mode attempted")
        }

        /** Calls the hidden deletePersistentGroup; false when it is unavailable or fails. */
        @JvmStatic
        fun delete(manager: WifiP2pManager, channel: WifiP2pManager.Channel?, networkId: Int): Boolean =
            runCatching {
                // Looks up the method by name through public reflection on each call. A missing
                // method, a hidden-API block or an exception thrown inside invoke all become
                // false. The listener is null, so true only means the call returned, not that the
                // group was removed.
                WifiP2pManager::class.java
                    .getMethod(
                        "deletePersistentGroup",
                        WifiP2pManager.Channel::class.java,
                        Int::class.javaPrimitiveType,
                        WifiP2pManager.ActionListener::class.java,
                    ).invoke(manager, channel, networkId, null)
                true
            }.getOrDefault(false)

        @JvmStatic
        @Throws(Iap2ProtocolException::class)
        fun deviceTransportIdentifier(frame: Iap2Frame): Iap2DeviceTransportIdentifier {
            // require throws IllegalArgumentException, not Iap2ProtocolException, when the message
            // ID is wrong. The message shows the received ID in hex.
            val messageId = frame.messageId
            require(messageId == Iap2Endpoints.DEVICE_TRANSPORT_IDENTIFIER.id) {
                "Expected DeviceTransportIdentifierNotification, got 0x" + messageId.toString(16)
            }
            // The payload is parsed with Iap2ParameterList and read through MenuHostHelper. Both
            // fields of the result come from optionalString with 0 and 1.
            val parameters = MenuHostHelper(6, Iap2ParameterList.parse(frame.payload))
            return Iap2DeviceTransportIdentifier(parameters.optionalString(0), parameters.optionalString(1))
        }

        @JvmStatic
        fun displayEntry(config: AirPlayDisplayConfig, type: Int, uuid: String): LinkedHashMap<String, Any?> {
            val widthPixels = config.widthPixels
            val heightPixels = config.heightPixels
            // A missing physical width defaults to 200 mm, and any value is clamped to 1..2000.
            val widthPhysical = (config.widthPhysicalMm ?: 200).coerceIn(1, 2000)
            // A missing physical height comes from the pixel aspect ratio. 1280x720 pixels with
            // the default 200 mm width give round(112.5) = 113 mm, and the same 1..2000 clamp then
            // applies.
            val heightPhysical = (
                config.heightPhysicalMm
                    ?: Math.round(widthPhysical.toDouble() * heightPixels.toDouble() / widthPixels.toDouble()).toInt()
                ).coerceIn(1, 2000)
            val fps = AirPlayDisplaySettings.sanitizeFps(config.fps)
            // LinkedHashMap keeps this key order. features defaults to 10 when not configured, and
            // maxFPS comes from AirPlayDisplaySettings.sanitizeFps rather than the raw config
            // value.
            val entry = linkedMapOf<String, Any?>(
                "uuid" to uuid,
                "type" to type,
                "maxFPS" to fps,
                "widthPixels" to widthPixels,
                "heightPixels" to heightPixels,
                "widthPhysical" to widthPhysical,
                "heightPhysical" to heightPhysical,
                "features" to (config.features ?: 10),
                "primaryInputDevice" to config.primaryInputDevice,
            )
            // Missing insets mean the full screen. Each area's size is the pixel size minus the
            // opposite insets, and its origin is the left and top inset. A 1280x720 display with a
            // left view inset of 100 gives a 1180x720 area at x 100, y 0.
            val viewArea = config.viewArea ?: AirPlayInsets(0, 0, 0, 0)
            val viewAreaEntry = linkedMapOf<String, Any?>(
                "widthPixels" to widthPixels - viewArea.left - viewArea.right,
                "heightPixels" to heightPixels - viewArea.top - viewArea.bottom,
                "originXPixels" to viewArea.left,
                "originYPixels" to viewArea.top,
            )
            val safeArea = config.safeArea ?: AirPlayInsets(0, 0, 0, 0)
            // The safe area is nested inside the single view area, and drawUIOutsideSafeArea
            // defaults to true when unset.
            viewAreaEntry["safeArea"] = linkedMapOf<String, Any?>(
                "widthPixels" to widthPixels - safeArea.left - safeArea.right,
                "heightPixels" to heightPixels - safeArea.top - safeArea.bottom,
                "originXPixels" to safeArea.left,
                "originYPixels" to safeArea.top,
                "drawUIOutsideSafeArea" to (config.safeAreaDrawOutside ?: true),
            )
            entry["viewAreas"] = listOf(viewAreaEntry)
            // initialViewArea is an index into viewAreas, and 0 is its only entry.
            entry["initialViewArea"] = 0
            val initialUrl = config.initialUrl
            if (initialUrl != null) {
                // initialURL is added only when configured, so otherwise the key is absent rather
                // than null.
                entry["initialURL"] = initialUrl
            }
            return entry
        }

        /**
         * Two nulls are equal in both branches. Before SDK 19 it falls back to identity, then to
         * a.equals(b).
         */
        @JvmStatic
        fun equals(a: Any?, b: Any?): Boolean {
            if (Build.VERSION.SDK_INT >= 19) {
                return ObjectsCompat.Api19Impl.equals(a, b)
            }
            return a === b || (a != null && a.equals(b))
        }

        /** The library ObjectsCompat's hash, which androidx.core's own classes call on this class. */
        @JvmStatic
        fun hash(vararg values: Any?): Int = java.util.Objects.hash(*values)

        /** The library ObjectsCompat's toString, which androidx.core's own classes call on this class. */
        @JvmStatic
        fun toString(o: Any?, nullDefault: String?): String? = o?.toString() ?: nullDefault

        /**
         * Any Error subclass, such as OutOfMemoryError, never keeps the session. Any other
         * Throwable keeps it when a wireless session is active or pending.
         */
        @JvmStatic
        fun keepsWirelessSessionAfterBootstrapError(
            error: Throwable,
            wirelessSessionActive: Boolean,
            wirelessSessionPending: Boolean,
        ): Boolean = error !is Error && (wirelessSessionActive || wirelessSessionPending)

        /**
         * Returns one readable line per inconsistency in a fixed order, and an empty list means
         * every check passed. Both advertised ports are compared against the listener port, not
         * against each other.
         */
        @JvmStatic
        fun mismatches(facts: WirelessAdvertConsistency.Facts): List<String> = buildList {
            val listenerPort = facts.listenerPort
            if (facts.startSessionPort != listenerPort) {
                add("0x4301 port != listener port")
            }
            if (facts.bonjourPort != listenerPort) {
                add("Bonjour port != listener port")
            }
            // A missing TXT deviceid counts as a mismatch. Otherwise the comparison ignores case,
            // so aabbcc matches AABBCC.
            val bonjourDeviceId = facts.bonjourTxt["deviceid"] as String?
            if (bonjourDeviceId == null || !bonjourDeviceId.equals(facts.startSessionDeviceId, ignoreCase = true)) {
                add("Bonjour deviceid != 0x4301 device id")
            }
            if (facts.sentSsid != facts.activeSsid) {
                add("0x5703 SSID != active network")
            }
            if (facts.sentPassphrase != facts.activePassphrase) {
                add("0x5703 passphrase != active network")
            }
            // A channel of zero or below counts as unknown, the same rule on5703 uses for
            // channelUnknown.
            if (facts.sentChannel <= 0) {
                add("0x5703 channel unknown (0)")
            }
        }

        /**
         * Captures a comparable snapshot of a soft AP configuration. The key-management set is
         * cloned, so later changes to configuration do not alter the snapshot. Only the pre-shared
         * key's hashCode is kept, and 0 when the key is null.
         */
        @JvmStatic
        fun of(configuration: WifiConfiguration): LegacySoftApManager.Companion.Fields {
            val keyManagement = configuration.allowedKeyManagement?.clone() as? BitSet
            // apBand and apChannel are read by field name through reflection. Where a field is
            // missing or inaccessible, the value becomes null instead of failing.
            val apBand: Int? = runCatching {
                WifiConfiguration::class.java.getField("apBand").getInt(configuration)
            }.getOrNull()
            val apChannel: Int? = runCatching {
                WifiConfiguration::class.java.getField("apChannel").getInt(configuration)
            }.getOrNull()
            return LegacySoftApManager.Companion.Fields(
                keyManagement,
                apBand,
                apChannel,
                configuration.hiddenSSID,
                configuration.preSharedKey?.hashCode() ?: 0,
            )
        }

        /**
         * Records the step after the credentials were sent. channelUnknown comes from channel <= 0
         * here, and summary then prints unknown instead of the number.
         */
        @JvmStatic
        fun on5703(
            prev: WifiHandoff.Evidence,
            securityLabel: String,
            bandLabel: String?,
            channel: Int,
            ssidLength: Int,
            passphraseLength: Int,
            fingerprint: String?,
            credentialsVerified: Boolean,
        ): WifiHandoff.Evidence = WifiHandoff.Evidence(
            WifiHandoff.Step.SENT_5703,
            securityLabel,
            bandLabel,
            channel,
            ssidLength,
            passphraseLength,
            fingerprint,
            channel <= 0,
            credentialsVerified,
        )

        /**
         * seen holds every frequency already planned across all helper calls in create. A
         * frequency is added once, with the mode of its first caller, and later duplicates are
         * dropped silently.
         */
        @JvmStatic
        fun planChannel(
            seen: LinkedHashSet<Int>,
            plan: MutableList<P2pCreationRequest>,
            mode: P2pCreationMode,
            frequency: Int,
        ) {
            if (seen.add(frequency)) {
                plan.add(P2pCreationRequest(mode, frequency))
            }
        }

        /**
         * skip is true only when 5 GHz is known to be unsupported. Otherwise 5180 and 5745 are
         * planned in that order unless already present.
         */
        @JvmStatic
        fun planFiveGhz(skip: Boolean, seen: LinkedHashSet<Int>, plan: MutableList<P2pCreationRequest>) {
            if (!skip) {
                for (frequency in listOf(5180, 5745)) {
                    planChannel(seen, plan, P2pCreationMode.FIXED_5_GHZ, frequency)
                }
            }
        }

        /**
         * 2437 is planned first, then 2412 and 2462, and each is skipped if seen already holds it.
         */
        @JvmStatic
        fun planTwoGhz(seen: LinkedHashSet<Int>, plan: MutableList<P2pCreationRequest>) {
            for (frequency in listOf(2437, 2412, 2462)) {
                planChannel(seen, plan, P2pCreationMode.FIXED_2_GHZ, frequency)
            }
        }

        /**
         * Falls back to the given context when applicationContext is null. renewDone edits this
         * same file.
         */
        @JvmStatic
        fun prefs(context: Context): SharedPreferences =
            (context.applicationContext ?: context).getSharedPreferences("free_auto_car_wifi", Context.MODE_PRIVATE)

        /** Reads a system property through getprop; empty when it cannot be read. */
        @JvmStatic
        fun readDebugProperty(name: String): String {
            // Error output is merged into the read stream, so any message getprop prints comes
            // back as the value. waitFor runs after the output is fully read. Any Exception along
            // the way, including a missing binary, yields an empty string.
            return try {
                val process = ProcessBuilder("getprop", name).redirectErrorStream(true).start()
                val value = InputStreamReader(process.inputStream).use { reader -> reader.readText().trim() }
                process.waitFor()
                value
            } catch (e: Exception) {
                ""
            }
        }

        @JvmStatic
        fun remember(context: Context, peerModel: String?, peerOsVersion: String?, peerAirPlayVersion: String?) {
            // Each field is taken from a key=value token in the summary string, up to the next
            // whitespace. A missing key is stored as not_reported.
            val summary = AirPlayPeerDiagnostics.summary(peerModel, peerOsVersion, peerAirPlayVersion)
            val model = Regex("model=(\\S+)").find(summary)?.groupValues?.get(1) ?: "not_reported"
            val ios = Regex("ios=(\\S+)").find(summary)?.groupValues?.get(1) ?: "not_reported"
            val airplay = Regex("airplay=(\\S+)").find(summary)?.groupValues?.get(1) ?: "not_reported"
            // apply writes asynchronously. when_elapsed_wall holds System.currentTimeMillis, which
            // is wall-clock time in milliseconds.
            context.applicationContext.getSharedPreferences("free_auto_last_iphone", Context.MODE_PRIVATE).edit()
                .putString("model", model)
                .putString("ios", ios)
                .putString("airplay", airplay)
                .putLong("when_elapsed_wall", System.currentTimeMillis())
                .apply()
        }

        /**
         * Maps 2412..2462 MHz in 5 MHz steps to FIXED_2_GHZ and the nine listed 5 GHz frequencies
         * to FIXED_5_GHZ. So 2417 gives FIXED_2_GHZ and 5200 gives FIXED_5_GHZ. 2467 and 5260 give
         * null, which create then ignores.
         */
        @JvmStatic
        fun rememberedFrequency(frequency: Int): P2pCreationRequest? {
            if (frequency in 2412..2462 && (frequency - 2412) % 5 == 0) {
                return P2pCreationRequest(P2pCreationMode.FIXED_2_GHZ, frequency)
            }
            if (listOf(5180, 5200, 5220, 5240, 5745, 5765, 5785, 5805, 5825).contains(frequency)) {
                return P2pCreationRequest(P2pCreationMode.FIXED_5_GHZ, frequency)
            }
            return null
        }

        /**
         * commit writes synchronously and its Boolean result is not checked. The four keys are
         * removed from the file that prefs opens.
         */
        @JvmStatic
        fun renewDone(context: Context) {
            prefs(context).edit()
                .remove("renew_requested")
                .remove("ssid")
                .remove("passphrase")
                .remove("net_id")
                .commit()
        }

        /**
         * Every value except resourceID is fixed, and the map keeps this key order.
         */
        @JvmStatic
        fun resource(resourceId: Int): LinkedHashMap<String, Int> = linkedMapOf(
            "resourceID" to resourceId,
            "transferType" to 1,
            "transferPriority" to 100,
            "takeConstraint" to 100,
            "borrowConstraint" to 100,
            "unborrowConstraint" to 100,
        )

        /** Polls the candidate I2C addresses for up to 15 s until an MFi coprocessor answers. */
        @JvmStatic
        @Throws(MfiCoprocessorNotFoundException::class)
        fun scan(transport: I2cTransport): MfiAuthenticationClient {
            // Candidates outside 0..127, the 7-bit I2C address range, are recorded as
            // InvalidCandidateAddress and never probed. If none remain, the result is a failure
            // without any bus access.
            val scanner = MfiDeviceScanner(transport)
            val errors = LinkedHashMap<Int, MfiDiscoveryError>()
            val addresses = ArrayList<Int>()
            for (address in scanner.candidateAddresses) {
                if (address in 0..127) {
                    addresses.add(address)
                    continue
                }
                errors[address] = MfiDiscoveryError.InvalidCandidateAddress(address)
            }
            val result: MfiDiscoveryResult
            if (addresses.isEmpty()) {
                result = MfiDiscoveryResult(null, MfiDeviceScanner.toFailures(errors), false)
            } else {
                val now = System.nanoTime()
                // Caps the deadline at Long.MAX_VALUE so that adding 15 s cannot overflow.
                val deadline = if (Long.MAX_VALUE - now >= 15_000_000_000L) now + 15_000_000_000L else Long.MAX_VALUE
                // Each round probes every valid address in order and stops at the first that
                // answers. The deadline is checked only after a full round, so a slow round can
                // run past 15 s.
                attempts@ while (true) {
                    for (address in addresses) {
                        val read: MfiDeviceScanner.DeviceVersionRead = try {
                            // The probe writes one zero byte and expects no data back, then reads
                            // one byte. A non-empty reply to the write, or a read of the wrong
                            // length, is a failure.
                            val written = scanner.transport.transaction(address, byteArrayOf(0), 0)
                            if (written.isEmpty()) {
                                val response = scanner.transport.transaction(address, ByteArray(0), 1)
                                if (response.size != 1) {
                                    MfiDeviceScanner.DeviceVersionRead.Failure(
                                        MfiDiscoveryError.UnexpectedResponseLength(1, response.size)
                                    )
                                } else {
                                    val version = response[0].toInt() and 0xff
                                    // A version byte of 0 or 255 counts as no device and is
                                    // recorded as InvalidDeviceVersion.
                                    if (version != 0 && version != 255) {
                                        MfiDeviceScanner.DeviceVersionRead.Success(version)
                                    } else {
                                        MfiDeviceScanner.DeviceVersionRead.Failure(
                                            MfiDiscoveryError.InvalidDeviceVersion(version)
                                        )
                                    }
                                }
                            } else {
                                MfiDeviceScanner.DeviceVersionRead.Failure(
                                    MfiDiscoveryError.UnexpectedResponseLength(0, written.size)
                                )
                            }
                        } catch (e: I2cTransportException) {
                            // Only I2cTransportException becomes a recorded failure; any other
                            // exception from the transport ends the scan.
                            MfiDeviceScanner.DeviceVersionRead.Failure(MfiDiscoveryError.Transport(e))
                        }
                        // errors keeps only the latest failure per address, so a later round
                        // overwrites an earlier round's entry.
                        when (read) {
                            is MfiDeviceScanner.DeviceVersionRead.Success -> {
                                // The 7-bit address is shifted left for the write address, and the
                                // read address sets bit 0, so address 0x10 gives 0x20 and 0x21.
                                val writeAddress = address shl 1
                                val chip = MfiDiscoveredChip(address, writeAddress, writeAddress or 1, read.value)
                                result = MfiDiscoveryResult(chip, MfiDeviceScanner.toFailures(errors), false)
                                break@attempts
                            }
                            is MfiDeviceScanner.DeviceVersionRead.Failure -> errors[address] = read.error
                        }
                    }
                    if (System.nanoTime() >= deadline) {
                        result = MfiDiscoveryResult(null, MfiDeviceScanner.toFailures(errors), false)
                        break
                    }
                    // Waits 20 ms between rounds. An interrupt restores the thread's interrupt
                    // flag and ends the scan with the interrupted flag set in the result.
                    try {
                        Thread.sleep(20L, 0)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        result = MfiDiscoveryResult(null, MfiDeviceScanner.toFailures(errors), true)
                        break
                    }
                }
            }
            // A missing chip becomes MfiCoprocessorNotFoundException listing every recorded
            // failure. On success, only the 7-bit address goes to MfiAuthenticationClient,
            // together with the same transport.
            val chip = result.chip
                ?: throw MfiCoprocessorNotFoundException(
                    "No MFi authentication coprocessor responded: " +
                        result.failures.joinToString(transform = { failure -> failure.toString() })
                )
            return MfiAuthenticationClient(transport, chip.address7Bit)
        }

        /** Splits an encoded CSM frame into link-sized chunks. */
        @JvmStatic
        fun splitForLink(frame: Iap2Frame, chunkSize: Int): ArrayList<ByteArray> {
            val encoded = frame.encodedFrame()
            // After encodedFrame, the checks run in this order: chunk size, total size, the 0x40
            // 0x40 start bytes, then the big-endian length in bytes 2 and 3, which must equal the
            // whole frame size. Each failure throws IllegalArgumentException.
            require(chunkSize in 1..65525) { "iAP2 link chunk size must be in 1..65525" }
            require(encoded.size in 6..65535) { "CSM frame size must be 6..65535" }
            require((((encoded[0].toInt() and 0xff) shl 8) or (encoded[1].toInt() and 0xff)) == 0x4040) {
                "CSM frame must start with 0x4040"
            }
            require((((encoded[2].toInt() and 0xff) shl 8) or (encoded[3].toInt() and 0xff)) == encoded.size) {
                "CSM frame length must equal its complete size"
            }
            // Ceiling division: a 100-byte frame with chunkSize 40 gives 3 chunks of 40, 40 and 20
            // bytes. Only the last chunk can be shorter.
            val count = (encoded.size + chunkSize - 1) / chunkSize
            val chunks = ArrayList<ByteArray>(count)
            for (index in 0 until count) {
                val start = index * chunkSize
                chunks.add(encoded.copyOfRange(start, minOf(start + chunkSize, encoded.size)))
            }
            return chunks
        }

        @JvmStatic
        fun summary(evidence: WifiHandoff.Evidence): String = when (evidence.step) {
            WifiHandoff.Step.IDLE -> "wifi-handoff idle"
            WifiHandoff.Step.REQUESTED_5702 -> "rx 0x5702 request-wifi-configuration"
            WifiHandoff.Step.SENT_5703 -> {
                // A null bandLabel or fingerprint is printed as the text null through string
                // concatenation.
                val channel: Any = if (evidence.channelUnknown) "unknown" else evidence.channel
                "tx 0x5703 security=" + evidence.securityLabel +
                    " band=" + evidence.bandLabel +
                    " channel=" + channel +
                    " ssidLen=" + evidence.ssidLength +
                    " passLen=" + evidence.passphraseLength +
                    " fp=" + evidence.fingerprint +
                    " verified=" + evidence.credentialsVerified
            }
            WifiHandoff.Step.JOINED -> "iphone joined Wi-Fi after 0x5703"
        }

        @JvmStatic
        fun toHexString(bytes: ByteArray): String {
            // Each byte becomes two lower-case hex digits, high nibble first, so 0x0a gives 0a and
            // -1 gives ff.
            val chars = CharArray(bytes.size * 2)
            for (index in bytes.indices) {
                val value = bytes[index].toInt()
                // Masking with 0xff before the shift keeps the index of a negative byte in 0..15
                // instead of making it negative.
                chars[index * 2] = "0123456789abcdef"[(value and 0xff) ushr 4]
                chars[index * 2 + 1] = "0123456789abcdef"[value and 0xf]
            }
            return String(chars)
        }

        @JvmStatic
        fun wifiBandLabel(band: Int?): String? = when (band) {
            1 -> "2.4 GHz"
            2 -> "5 GHz"
            3 -> "2.4 / 5 GHz (auto)"
            4 -> "6 GHz"
            else -> null
        }

        @JvmStatic
        fun wifiChannelToFrequencyMhz(channel: Int, band: Int?): Int? {
            // Channel 0 means unknown and returns null. Band 1 channel 6 gives 2437, channel 14
            // gives 2484, band 2 channel 36 gives 5180, and band 4 channel 1 gives 5955. Band 3
            // and any other band always give null.
            if (channel == 0) return null
            return when {
                band == 1 && channel in 1..13 -> channel * 5 + 2407
                band == 1 && channel == 14 -> 2484
                band == 2 && channel in 32..177 -> channel * 5 + 5000
                band == 4 && channel in 1..233 -> channel * 5 + 5950
                else -> null
            }
        }

        @JvmStatic
        fun wifiFrequencyMhzToChannel(frequency: Int): Int? {
            // Maps back without a band: 2437 gives 6, 5180 gives 36 and 5955 gives 1. The ranges
            // do not overlap, and a frequency off the 5 MHz grid, such as 2438, returns null.
            if (frequency in 2412..2472 && (frequency - 2407) % 5 == 0) {
                return (frequency - 2407) / 5
            }
            if (frequency == 2484) {
                return 14
            }
            if (frequency in 5160..5895 && (frequency - 5000) % 5 == 0) {
                return (frequency - 5000) / 5
            }
            if (frequency in 5955..7115 && (frequency - 5950) % 5 == 0) {
                return (frequency - 5950) / 5
            }
            return null
        }

        @JvmStatic
        fun wirelessBluetoothIdentification(config: Iap2IdentificationConfig): Iap2IdentificationConfig =
            config.copy(usbHostTransportComponent = null)

        @JvmStatic
        @Throws(Iap2ProtocolException::class)
        fun wirelessCarPlayAvailability(frame: Iap2Frame): Boolean {
            val messageId = frame.messageId
            require(messageId == Iap2Endpoints.WIRELESS_CARPLAY_UPDATE.id) {
                "Expected WirelessCarPlayUpdate, got 0x" + messageId.toString(16)
            }
            val parameters = Iap2ParameterList.parse(frame.payload)
            // A missing parameter 0 throws Iap2ProtocolException naming it. The parameter then
            // passes through MenuHostHelper.requireSize before readU8 reads its byte.
            val description = "parameter 0x" + MenuHostHelper.hex(0)
            val parameter = parameters.first(0)
                ?: throw Iap2ProtocolException("Missing required $description", null)
            MenuHostHelper.requireSize(parameter)
            // Only 0 and 1 are accepted, mapping to false and true. Any other byte throws
            // Iap2ProtocolException carrying the value.
            return when (val availability = Iap2WireCodec.readU8(parameter.payload)) {
                0 -> false
                1 -> true
                else -> throw Iap2ProtocolException(
                    "WirelessCarPlayUpdate availability must be 0 or 1, got $availability",
                    null,
                )
            }
        }

        /** [base], the next ten valid ports after it, then 0. */
        @JvmStatic
        fun candidates(base: Int): List<Int> {
            // Followers outside 1..65535 are dropped, while base itself is kept unchecked. 7000
            // gives 7000, 7001 through 7010, then 0; 65530 gives 65530, 65531 through 65535, then
            // 0. Binding to the trailing 0 asks the system for any free port.
            val following = (1..10).map { it + base }.filter { it in 1..65535 }
            return listOf(base) + following + 0
        }
    }
}
