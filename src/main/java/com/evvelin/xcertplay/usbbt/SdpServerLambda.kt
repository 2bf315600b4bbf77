/*
 * Packs many small single-argument functions into one class. The classId, fixed at construction,
 * picks a branch that casts obj to the type that branch expects. The branch then returns a hex
 * string, a derived value or an updated copy of a status record, or returns Unit after logging or
 * routing a pairing request. Passing an obj of the wrong type throws ClassCastException.
 */
package com.evvelin.xcertplay.usbbt

import android.util.Log
import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import java.util.zip.ZipEntry

/** One class for several small lambdas; [classId] picks which body runs. */
class SdpServerLambda(val classId: Int) : Function1<Any?, Any?> {
  override fun invoke(obj: Any?): Any? = when (classId) {
  // A negative Byte prints as its unsigned value, so -1 gives ff, the same as the masked branches.
  0 -> "%02x".format(obj as Byte)
  1 -> with(obj as Iap2BodyBuilder) {
      // Fills the passed builder in place; the branch returns Unit, not the builder.
      u16(0, 42)
      string(1, "RouteGuidance")
      u16(2, 64)
      u16(4, 64)
      u16(6, 8)
      Unit
    }
  2 -> "0x" + (obj as Int).toString(16).padStart(4, '0')
  3 -> {
      Log.i("xcertplay-usb", obj as String)
      Unit
    }
  4 -> if ((obj as String).contains(':')) "IPv6" else "IPv4"
  5 -> {
      Log.w("xcertplay-usb", obj as String)
      Unit
    }
  6 -> "%02x".format((obj as Byte).toInt() and 0xff)
  7 -> (obj as ZipEntry).getName()
  8 -> "%02x".format((obj as Byte).toInt() and 0xff)
  9 -> (obj as String).startsWith("lib/")
  // Second path segment, or null if it is missing or empty: "a/b/c" gives "b", and "lib//x" gives
  // null.
  10 -> (obj as String).split('/').getOrNull(1)?.takeIf { it.isNotEmpty() }
  11 -> "%02x".format((obj as Byte).toInt() and 0xff)
  // Little-endian 16-bit value from bytes 2 and 3
  12 -> (obj as ByteArray).let { ((it[3].toInt() and 0xff) shl 8) or (it[2].toInt() and 0xff) }
  13 -> (obj as ByteArray).get(1).toInt() and 0xff
  14 -> "%02x".format(obj as Byte)
  15 -> (obj as PeerStatus).let { peer ->
      if (peer.pairing == UsbBtHostPairing.FAILED || peer.pairing == UsbBtHostPairing.NONE) {
        peer.copy(pairing = UsbBtHostPairing.PAIRED)
      } else {
        peer
      } }
  16 -> (obj as PeerStatus).copy(pairing = UsbBtHostPairing.PAIRING, failure = null)
  17 -> (obj as PeerStatus).copy(pairing = UsbBtHostPairing.FAILED, failure = 6)
  // Same as branch 16, but also clears linkKeyType.
  18 -> (obj as PeerStatus).copy(pairing = UsbBtHostPairing.PAIRING, linkKeyType = null, failure = null)
  19 -> (obj as PeerStatus).copy(pairing = UsbBtHostPairing.FAILED)
  20 -> (obj as PeerStatus).copy(connected = false, failure = 8)
  // Unlike branch 20, this also clears encrypted and leaves failure as it was.
  21 -> (obj as PeerStatus).copy(connected = false, encrypted = false)
  22 -> (obj as PeerStatus).copy(failure = null)
  23 -> (obj as PeerStatus).let { it.copy(sdpRequests = it.sdpRequests + 1) }
  24 -> (obj as UsbBtReconnectStatus).copy(
      armed = false,
      waitingSinceMillis = null,
      pages = 0,
      pagingNow = false,
      nextPageAtMillis = null,
      wonBy = null,
    )
  25 -> {
      Log.i("RenbeDorUsbBt", obj as String)
      Unit
    }
  26 -> {
      Log.i("RenbeDorUsbBt", obj as String)
      Unit
    }
  27 -> {
      Log.i("RenbeDorUsbBt", obj as String)
      Unit
    }
  28 -> {
      val request = obj as UsbBtHost.PairingRequest
      val prompt = UsbBtSession.pairingPrompt
      // With no prompt set, the request is refused at once; otherwise answering is left to the
      // prompt.
      if (prompt == null) {
        Log.i("RenbeDorUsbBt", "pairing request from " + request.address.redacted() +
            ": no screen to ask on; refused")
        request.answer(false)
      } else {
        Log.i("RenbeDorUsbBt", "pairing request from " + request.address.redacted() +
            ": asking the person")
        prompt(request)
      }
      Unit
    }
  else -> {
    // Reached by every classId other than 0 to 28.
    val addr = obj as BdAddr
    UsbBtSession.pairingPromptEnded?.invoke(addr)
    Unit
  }
}
}
