/*
 * A one-argument function whose result and side effect are chosen by classId. Depending on the id
 * it stores a draft or posts the pairing prompt to its handler. It can also set reuseAddress,
 * close sockets, format bytes or stack frames as text, replace regex matches with placeholders, or
 * run shell reads through BydClusterMapPause.shell. Cases that only act return Unit.
 */
package com.evvelin.xcertplay

import android.content.Context

import com.evvelin.xcertplay.airplay.ScreenStream
import com.evvelin.xcertplay.hud.BydClusterMapPause
import com.evvelin.xcertplay.hud.BydClusterNaviMode
import com.evvelin.xcertplay.hud.BydParcel
import com.evvelin.xcertplay.usbbt.BdAddr
import com.evvelin.xcertplay.usbbt.UsbBtHost.PairingRequest

import java.net.DatagramSocket
import java.net.ServerSocket

class WifiModeFunction : (Any?) -> Any? {
  private val classId: Int

  /**
   * The stream is not kept; this constructor only selects case 14.
   */
  constructor(stream: ScreenStream) {
    this.classId = 14
  }

  constructor(id: Int) {
    this.classId = id
  }

  override fun invoke(p1: Any?): Any? {
    when (classId) {
        0 -> {
        QrBitmap.externalDraft = p1 as String; return Unit
      }

        1 -> {
        val req = p1 as PairingRequest
        // Posted so show runs on the thread of UsbBtPairingPrompt.main.
        UsbBtPairingPrompt.main.post { UsbBtPairingPrompt.show(req) }; return Unit
      }

        2 -> {
        val mac = p1 as BdAddr
        UsbBtPairingPrompt.main.post { UsbBtPairingPrompt.dismiss(mac) }; return Unit
      }

        3 -> {
        val tail = p1 as StackTraceElement
        // Frame com.a.Foo, run, 42 becomes "Foo.run:42".
        return "${tail.className.substringAfterLast('.')}.${tail.methodName}:${tail.lineNumber}"
      }

        4 -> run {
        // Resource slimmed.
        val map = p1 as Map<String, Any?>
        // Missing or non-numeric values become null and print as "null": {resourceID=3, entity=7}
        // gives "res3:e7/pnull".
        val res = (map["resourceID"] as? Number)?.toLong()
        val entity = (map["entity"] as? Number)?.toLong()
        val perm = (map["permanentEntity"] as? Number)?.toLong()
        return "res${res}:e${entity}/p${perm}";
      }

        5 -> run {
        // App state slimmed.
        val map = p1 as Map<String, Any?>
        val id = (map["appStateID"] as? Number)?.toLong()
        val entity = (map["entity"] as? Number)?.toLong()
        val speech = (map["speechMode"] as? Number)?.toLong()
        // The speech part is left out when absent: {appStateID=1, entity=2} gives "app1:e2".
        val speechPart = speech?.let { "/speech$it" } ?: ""
        return "app${id}:e${entity}$speechPart";
      }

        6 -> {
        (p1 as DatagramSocket).reuseAddress = true; return Unit
      }

        7 -> {
        // Two-digit lowercase hex; a negative byte is taken unsigned, so -1 gives "ff".
        return "%02x".format(p1 as Byte)
      }

        8 -> {
        (p1 as DatagramSocket).reuseAddress = true; return Unit
      }

        9 -> {
        return "%02x".format(p1 as Byte)
      }

        10 -> {
        (p1 as ServerSocket).reuseAddress = true; return Unit
      }

        11 -> {
        (p1 as ServerSocket).reuseAddress = true; return Unit
      }

        12 -> {
        (p1 as ServerSocket).reuseAddress = true; return Unit
      }

        13 -> {
        (p1 as DatagramSocket).reuseAddress = true; return Unit
      }

        14 -> {
        val s = p1 as ServerSocket
        s.reuseAddress = true
        // A failure to set the receive buffer is ignored; reuseAddress is already set.
        runCatching { s.receiveBufferSize = 1024 * 1024 }

        return Unit
      }

        15 -> {
        return "%02x".format(p1 as Byte)
      }

        16 -> {
        (p1 as ServerSocket).reuseAddress = true; return Unit
      }

        17 -> {
        return Unit
      }

        18 -> {
        (p1 as DatagramSocket).close(); return Unit
      }

        19 -> {
        (p1 as ServerSocket).close(); return Unit
      }

        20 -> {
        // May return null when the throwable has no cause.
        return (p1 as Throwable).cause
      }

        21 -> {
        val result = p1 as MatchResult
        // Keeps groups 1 and 2 and replaces the rest of the match with "<redacted>".
        return "${result.groupValues[1]}${result.groupValues[2]}<redacted>"
      }

        22 -> {
        val result = p1 as MatchResult
        return "${result.groupValues[1]}${result.groupValues[2]}<redacted>"
      }

        23 -> {
        val result = p1 as MatchResult
        // Group 1 is emitted twice, before group 2 and again before group 3.
        return "${result.groupValues[1]}${result.groupValues[2]}${result.groupValues[1]}${result.groupValues[3]}<redacted>"
      }

        24 -> {
        val result = p1 as MatchResult
        return "${result.groupValues[1]}${result.groupValues[2]}<mac>"
      }

        25 -> {
        val result = p1 as MatchResult
        return when {
          result.value.length < 3 || result.value == "::" -> result.value
          else -> "<ip>"
        }
      }

        26 -> {
        val context = p1 as Context
        return BydParcel.read { cmd -> BydClusterMapPause.shell.run(context, cmd as String) }
      }

        27 -> run {
        val out = BydClusterMapPause.shell.run(p1 as Context, "service call autoservice 5 i32 1007 i32 1086337074")
        return BydClusterNaviMode.parseRead(out)
      }

        // Lowercase here; any id above 28 uses uppercase, so 0x3c gives "3c" here and "3C" there.
        28 -> return "%02x".format(p1 as Byte)

        else -> return "%02X".format(p1 as Byte)
    }
  }


}
