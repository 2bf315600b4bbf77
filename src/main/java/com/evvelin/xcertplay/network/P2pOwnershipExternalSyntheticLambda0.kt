/*
 * Maps an integer selector, fixed at construction, to one of many small function bodies. The
 * bodies cover byte-to-hex formatting, whitespace tokenising, row filtering, "key x value"
 * strings, shell runs through RootShell, address-family labels, stack-frame labels, millisecond
 * arithmetic and filling an Iap2BodyBuilder. Each call casts its argument to the type that the
 * selected body expects, so a wrong argument type throws ClassCastException. Selectors above 28
 * fall through to the builder body.
 */
package com.evvelin.xcertplay.network

import com.evvelin.xcertplay.adb.LocalAdb
import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.mfi.MfiDiscoveryFailure
import com.evvelin.xcertplay.orchestration.UsbHolderFinder
import com.evvelin.xcertplay.orchestration.WiredNoTcpRecovery
import com.evvelin.xcertplay.orchestration.WirelessNoTcpRecovery
import com.evvelin.xcertplay.transport.Iap2IdentificationConfig

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

// Shared function object; classId selects which body runs.
class P2pOwnershipExternalSyntheticLambda0(val classId: Int) : (Any?) -> Any? {

    /**
     * Passes selector 29, which matches no numbered case, so invoke runs the else branch that
     * fills an Iap2BodyBuilder.
     */
    constructor(config: Iap2IdentificationConfig) : this(29)

    override fun invoke(obj: Any?): Any? {
        when (classId) {
            // Masking with 0xff gives 0..255, so the result is always two hex digits: byte -1
            // becomes 255, giving "ff".
            0 -> return String.format("%02x", (obj as Byte).toInt() and 0xff)
            1 -> return (obj as String).trim().split(Regex("\\s+"))
            2 -> {
                val listRows = obj as List<*>
                // The size check runs first so that indexes 2 and 3 exist. A row of six fields
                // with "0X2" in field 2 and any MAC except the all-zero one in field 3 passes.
                return listRows.size >= 6 && (listRows[2] as String).equals("0x2", ignoreCase = true) &&
                    listRows[3] != "00:00:00:00:00:00"
            }
            3 -> {
                val entry = obj as Map.Entry<*, *>
                // An entry with key 640 and value 480 gives "640x480".
                return "${entry.key}x${entry.value}"
            }
            4 -> {
                val entry2 = obj as Map.Entry<*, *>
                return "${entry2.key}x${entry2.value}"
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                val commands = obj as List<String>
                // The whole list runs in one su session, with a 4000 ms limit.
                return RootShell.run(commands, 4000L)
            }
            // A failed result: no exit code, empty output, ok false.
            6 -> return RootShell.Result(null, "", false)
            7 -> {
                obj as LocalAdb.Access
                return Unit
            }
            8 -> {
                @Suppress("UNCHECKED_CAST")
                val commands2 = obj as List<String>
                return RootShell.run(commands2, 4000L)
            }
            9 -> return String.format("%02x", (obj as Byte).toInt() and 0xff)
            10 -> {
                obj as String
                return Unit
            }
            // Only the output text is returned, so the exit code and the ok flag are dropped.
            11 -> return RootShell.run(listOf(obj as String), 20000L).output
            12 -> {
                @Suppress("UNCHECKED_CAST")
                return NetworkAdbPersistence.ensurePersisted(true, obj as (String) -> Unit)
            }
            13 -> {
                val inetAddress = obj as InetAddress
                return if (inetAddress is Inet6Address) "IPv6" else "IPv4"
            }
            14 -> {
                val inetAddress2 = obj as InetAddress
                // IPv4 is tested first; an IPv6 address then gives "v6ll" if link-local, else
                // "v6".
                return if (inetAddress2 is Inet4Address) "v4" else if (inetAddress2.isLinkLocalAddress) "v6ll" else "v6"
            }
            15 -> {
                WirelessGroupKeeper.shared.log.invoke(obj as String)
                return Unit
            }
            // Returns null when the throwable has no cause.
            16 -> return (obj as Throwable).cause
            17 -> return String.format("%02x", (obj as Byte).toInt() and 0xff)
            18 -> {
                val stackTraceElement = obj as StackTraceElement
                return stackTraceElement.className.substringAfterLast('.') + "." + stackTraceElement.methodName + ":" +
                    stackTraceElement.lineNumber
            }
            19 -> {
                val mfiDiscoveryFailure = obj as MfiDiscoveryFailure
                // The address is printed in hex without padding, so 80 gives "0x50=" followed by
                // the error.
                return "0x" + mfiDiscoveryFailure.address7Bit.toString(16) + "=" + mfiDiscoveryFailure.error
            }
            // Adding 90000 to 180000 gives 270000.
            20 -> return (obj as Long) + 90000L
            // 269999 gives true; 270000 gives false.
            21 -> return (obj as Long) < 270000L
            22 -> return (obj as String).trim()
            23 -> {
                val listSplit = (obj as String).trim().split(Regex("\\s+"))
                // A line with fewer than three tokens, or with a non-integer second token, yields
                // null.
                if (listSplit.size < 3) {
                    return null
                }
                val intOrNull = listSplit[1].toIntOrNull() ?: return null
                // The tokens "a 12 b" give Holder("b", 12, "a"): the last token, the integer, then
                // the first token.
                return UsbHolderFinder.Holder(listSplit.last(), intOrNull, listSplit.first())
            }
            24 -> return (obj as WiredNoTcpRecovery.Step).tag
            25 -> return (obj as WiredNoTcpRecovery.Step).tag
            26 -> return (obj as WirelessNoTcpRecovery.Step).tag
            27 -> return (obj as WirelessNoTcpRecovery.Step).tag
            28 -> {
                val b2 = obj as Byte
                return String.format("%02x", b2)
            }
            else -> {
                val builder = obj as Iap2BodyBuilder
                // Fields are written in id order, from 0 through 4.
                builder.u16(0, 0)
                builder.string(1, "USBHostTransport")
                builder.void(2)
                builder.u8(3, 3)
                builder.void(4)
                return Unit
            }
        }
    }
}
