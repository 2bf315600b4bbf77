/*
 * Stateless helpers shared by several transports, despite the Bluetooth name: byte packing and
 * checksums, deadline arithmetic, USB configuration and endpoint selection for usbmux, CDC-NCM and
 * Bluetooth HCI devices, iAP2 frame builders and log summaries, I2C request checks and errno
 * mapping, and TLS channel setup. The object holds no fields, so calls may come in any order and
 * from any thread. The deadline helpers come in pairs: remainingMillis returns 0 once time is up,
 * and requireRemaining or identificationRemainingMillis turn that into an
 * IphoneUsbException.Protocol with code 3.
 */
package com.evvelin.xcertplay.transport

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import androidx.core.view.MenuHostHelper
import com.evvelin.xcertplay.iap2.body.Iap2BodyBuilder
import com.evvelin.xcertplay.iap2.catalog.Iap2Endpoints
import com.evvelin.xcertplay.iap2.message.Iap2CarPlayMessages
import com.evvelin.xcertplay.iap2.message.Iap2WirelessSessionParameters
import com.evvelin.xcertplay.iap2.wire.Iap2Frame
import com.evvelin.xcertplay.iap2.wire.Iap2ParameterList
import com.evvelin.xcertplay.iap2.wire.Iap2ProtocolException

object UsbBluetoothHci {
  // Two's-complement checksum over the first `length` bytes.
  fun checksum(length: Int, bytes: ByteArray): Int {
    // Bytes are summed unsigned, so adding the result to that sum gives 0 mod 256. For example,
    // 0x01 and 0x02 sum to 3, and the result is 0xFD. A length beyond the array covers the whole
    // array; a negative length makes take throw.
    var sum = 0
    for (byte in bytes.take(length)) sum += byte.toInt() and 0xFF
    return -sum and 0xFF
  }

  fun readChunkBytes(): Int = NcmUsbBridge.READ_CHUNK_BYTES

  /**
   * Whichever stage is further along by enum order wins; on a tie, stage is returned.
   */
  fun later(stage: Iap2WirelessControlStage, other: Iap2WirelessControlStage): Iap2WirelessControlStage =
    if (stage.ordinal >= other.ordinal) stage else other

  /**
   * Based on the monotonic clock, so it is only good for measuring intervals, never for wall-clock
   * time.
   */
  fun nowMillis(): Long = System.nanoTime() / 1_000_000L

  /**
   * Big-endian, keeping only the low 16 bits: 0x1234 is written as 0x12, 0x34.
   */
  fun putU16(offset: Int, bytes: ByteArray, value: Int) {
    bytes[offset] = (value ushr 8).toByte()
    bytes[offset + 1] = value.toByte()
  }

  fun putU32(offset: Int, bytes: ByteArray, value: Int) {
    bytes[offset] = (value ushr 24).toByte()
    bytes[offset + 1] = (value ushr 16).toByte()
    bytes[offset + 2] = (value ushr 8).toByte()
    bytes[offset + 3] = value.toByte()
  }

  /**
   * Infix calls group left to right, so each term is (byte and 0xFF) shl n. A first byte of 0x80
   * or above gives a negative Int.
   */
  fun readU32(offset: Int, bytes: ByteArray): Int =
    (bytes[offset].toInt() and 0xFF shl 24) or
      (bytes[offset + 1].toInt() and 0xFF shl 16) or
      (bytes[offset + 2].toInt() and 0xFF shl 8) or
      (bytes[offset + 3].toInt() and 0xFF)

  // Milliseconds left until the identification deadline (in System.nanoTime units), capped at 300 s.
  fun identificationRemainingMillis(deadlineNanos: Long): Long {
    val remaining = deadlineNanos - System.nanoTime()
    if (remaining <= 0L) {
      throw IphoneUsbException.Protocol("iAP2 identification timed out", 3)
    }
    // Rounds up, so 1 ns left still counts as 1 ms and never reads as expired before the deadline
    // has passed.
    return minOf(300_000L, (remaining + 999_999L) / 1_000_000L)
  }

  fun requireRemaining(deadline: Iap2ControlDeadline): Long {
    val remaining = remainingMillis(deadline)
    // Zero means the deadline has passed; remainingMillis never rounds a positive remainder down
    // to zero.
    if (remaining == 0L) {
      throw IphoneUsbException.Protocol("Timed out during wired iAP2 control bring-up", 3)
    }
    return remaining
  }

  fun requireRemaining(deadlineNanos: Long): Long {
    val remaining = remainingMillis(deadlineNanos)
    if (remaining == 0L) {
      throw IphoneUsbException.Protocol("Timed out during wireless iAP2 control bring-up", 3)
    }
    return remaining
  }

  // Forward distance between 8-bit sequence numbers; 0 when there is no previous one.
  fun sequenceDistance(current: Int, previous: Int?): Int =
    if (previous == null) 0 else (current - previous) and 0xFF

  fun usbStateDiagnostic(
    label: String,
    mode: Pair<Int, ByteArray>,
    usbVersion: String?,
    activeConfiguration: Int?,
    configurations: List<*>
  ): String {
    val (length, bytes) = mode
    // The length is clamped before copying, so a negative or oversized length cannot throw.
    var modeText = bytes.copyOf(length.coerceIn(0, bytes.size))
      .joinToString(":") { (it.toInt() and 0xFF).toString() }
    if (length != bytes.size) {
      // Bytes [1, 2, 3] with length 2 give "1:2 (short:2)". A length of 0, a negative length or
      // one larger than the array gives "unreadable(n)" instead.
      modeText = if (length >= 1 && length < bytes.size) "$modeText (short:$length)" else "unreadable($length)"
    }
    return "wired usb state ($label): mode=$modeText activeConfiguration=${activeConfiguration ?: "unknown"} " +
      "usbVersion=${usbVersion ?: "unknown"} configurations=$configurations"
  }

  fun validateTransaction(address: Int, write: ByteArray, readLength: Int) {
    // The address must fit 7 bits, and each direction is limited to 65535 bytes. A request that
    // neither reads nor writes is rejected; all failures are INVALID_REQUEST NACKs.
    if (address in 0 until 128) {
      if (readLength < 0 || readLength >= 65536 || write.size > 65535) {
        throw I2cTransportException.Nack("I2C message length must be at most 65535 bytes", I2cNackKind.INVALID_REQUEST)
      }
      if (write.isEmpty() && readLength == 0) {
        throw I2cTransportException.Nack("I2C transaction must read or write data", I2cNackKind.INVALID_REQUEST)
      }
      return
    }
    throw I2cTransportException.Nack("I2C address must be 7-bit: 0x" + address.toString(16), I2cNackKind.INVALID_REQUEST)
  }

  fun find(device: UsbDevice, usbManager: UsbManager): UsbConfigView? {
    val configs = UsbConfigCompat.configurations(device, usbManager)
    // Prefer a configuration with the usbmux interface, CDC-NCM and a 0xFF/0xFD/0x01
    // interface; otherwise take any configuration with usbmux and CDC-NCM.
    val viaMux = configs.firstOrNull { config ->
      usbMuxInterface(config) != null && hasCdcNcm(config) &&
        config.interfaces.any {
          it.interfaceClass == 0xFF && it.interfaceSubclass == 0xFD && it.interfaceProtocol == 1
        }
    }
      ?: configs.firstOrNull { usbMuxInterface(it) != null && hasCdcNcm(it) }
    // Null when no configuration has both a usbmux interface and CDC-NCM; the log line is written
    // either way.
    val chosen = viaMux
    Log.i(
      "xcertplay-usb",
      "carplay config chosen=${chosen?.id} available=${configs.map { it.id }} detail=${chosen?.let { cfg ->
        (0 until cfg.interfaces.size).joinToString(",") { cfg.interfaces[it].debugSummary() }
      }}"
    )
    return chosen
  }

  private fun hasCdcNcm(config: UsbConfigView): Boolean =
    config.interfaces.any { it.interfaceClass == 2 && it.interfaceSubclass == 13 }

  fun usbMuxInterface(config: UsbConfigView): UsbInterfaceView? =
    config.interfaces.firstOrNull {
      it.interfaceClass == 0xFF && it.interfaceSubclass == 0xFE && it.interfaceProtocol == 2
    }

  fun usbMuxEndpoints(view: UsbInterfaceView): Pair<UsbEndpoint, UsbEndpoint>? {
    val framework = view.framework
    val endpoints = (0 until framework.endpointCount).map { framework.getEndpoint(it) }
    // The fixed addresses 0x04 and 0x85 are preferred. Otherwise a direction is accepted only when
    // it has exactly one bulk endpoint; zero or several give null.
    val out = endpoints.firstOrNull { it.address == 0x04 && it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
      ?: endpoints.filter { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }.singleOrNull()
    val input = endpoints.firstOrNull { it.address == 0x85 && it.direction == UsbConstants.USB_DIR_IN && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
      ?: endpoints.filter { it.direction == UsbConstants.USB_DIR_IN && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }.singleOrNull()
    return if (out != null && input != null) out to input else null
  }

  // Reads the host MAC address from the CDC Ethernet Networking functional
  // descriptor (subtype 0x0F) of the given communication interface: its
  // iMACAddress string descriptor holds the address as 12 hex digits.
  fun readNcmHostMac(connection: UsbDeviceConnection, commInterfaceNumber: Int): ByteArray? {
    val raw = connection.rawDescriptors
    var i = 0
    var currentInterface = -1
    var iMacString: Int? = null
    // Walks the descriptor chain by each descriptor's own length byte. It stops at a length under
    // 2 or one that runs past the buffer, so malformed data cannot loop or overread.
    while (i + 2 <= raw.size) {
      val length = raw[i].toInt() and 0xFF
      val type = raw[i + 1].toInt() and 0xFF
      if (length < 2 || i + length > raw.size) break
      when (type) {
        // Interface descriptors (type 4) carry the interface number in byte 2. Class-specific
        // descriptors that follow belong to the last interface seen.
        0x04 -> if (length >= 9) currentInterface = (raw[i + 2].toInt() and 0xFF)
        0x24 -> if (length >= 4 && currentInterface == commInterfaceNumber &&
          (raw[i + 2].toInt() and 0xFF) == 0x0F
        ) {
          // Ethernet Networking functional descriptor: byte 3 = iMACAddress.
          iMacString = (raw[i + 3].toInt() and 0xFF).takeIf { it != 0 }
          break
        }
      }
      i += length
    }
    val index = iMacString ?: return null
    val buf = ByteArray(256)
    // Standard GET_DESCRIPTOR request for a string descriptor with language 0x0409 and a 1 s
    // timeout. A negative return from a failed transfer is caught by the next check.
    val read = connection.controlTransfer(
      0x80, 0x06, 0x0300 or index, 0x0409, buf, buf.size, 1000
    )
    if (read < 4 || (buf[1].toInt() and 0xFF) != 0x03) return null
    val declared = buf[0].toInt() and 0xFF
    // Trusts neither the transfer count nor the declared length alone, and decodes only bytes that
    // both cover.
    val usable = minOf(read, declared)
    if (usable < 4) return null
    val hex = String(buf.copyOfRange(2, usable), Charsets.UTF_16LE)
      .filter { Character.digit(it.code, 16) >= 0 }
    if (hex.length != 12) return null
    // Exactly 12 hex digits are needed after dropping other characters: "001122AABBCC" becomes 00
    // 11 22 AA BB CC.
    return ByteArray(6) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
  }

  fun hciInterface(device: UsbDevice): UsbInterface? {
    for (i in 0 until device.interfaceCount) {
      val candidate = device.getInterface(i)
      val directHci = candidate.interfaceClass == 0xE0 &&
        candidate.interfaceSubclass == 0x01 &&
        candidate.interfaceProtocol == 0x01
      // When the device descriptor itself carries the HCI class triple, every interface qualifies.
      // The first one with usable endpoints is returned.
      val androidMergedView = device.deviceClass == 0xE0 &&
        device.deviceSubclass == 0x01 &&
        device.deviceProtocol == 0x01
      if ((directHci || androidMergedView) && endpointsOf(candidate) != null) return candidate
    }
    return null
  }

  fun endpointsOf(usbInterface: UsbInterface): UsbHciEndpoints? {
    var control: UsbEndpoint? = null
    var aclIn: UsbEndpoint? = null
    var aclOut: UsbEndpoint? = null
    val endpointCount = usbInterface.endpointCount
    for (index in 0 until endpointCount) {
      val endpoint = usbInterface.getEndpoint(index)
      // With several bulk endpoints in one direction, the last one wins. Only the first interrupt
      // IN endpoint is kept.
      when (endpoint.type) {
        UsbConstants.USB_ENDPOINT_XFER_BULK ->
          if (endpoint.direction == UsbConstants.USB_DIR_IN) aclIn = endpoint else aclOut = endpoint
        UsbConstants.USB_ENDPOINT_XFER_INT ->
          if (control == null && endpoint.direction == UsbConstants.USB_DIR_IN) control = endpoint
      }
    }
    // An interrupt IN endpoint is required; the bulk endpoints may be null in the result.
    return control?.let { UsbHciEndpoints(usbInterface, it, aclIn, aclOut) }
  }

  fun startSessionSummary(parameters: CarPlayWirelessStartParameters): String {
    // Logs only whether a device identifier is present and the key length, never their values.
    val addresses = parameters.addresses.joinToString(",", "[", "]") { it.hostAddress }
    return "addresses=$addresses port=${parameters.port} channel=${parameters.channel} " +
      "security=${parameters.security} deviceIdentifier=${if (parameters.deviceIdentifier.isBlank()) "none" else "set"} " +
      "publicKeyLength=${parameters.devicePublicKey.length} sourceVersion=${parameters.sourceVersion}"
  }

  fun accessoryWiFiConfiguration(parameters: CarPlayWirelessStartParameters): Iap2Frame =
    Iap2BodyBuilder(Iap2Endpoints.ACCESSORY_WIFI_CONFIGURATION).run {
      string(1, parameters.ssid)
      string(2, parameters.passphrase)
      u8(3, parameters.security.wireValue)
      u8(4, parameters.channel)
      build()
    }

  fun wifiConfigurationSummary(parameters: CarPlayWirelessStartParameters): String =
    "security=${parameters.security} wire=${parameters.security.wireValue} " +
      "channel=${parameters.channel} ssidLength=${parameters.ssid.length} " +
      "passphraseLength=${parameters.passphrase.length} bssid=none"

  fun carPlayStartSession(parameters: CarPlayWirelessStartParameters): Iap2Frame =
    Iap2CarPlayMessages.startSession(
      port = parameters.port,
      devicePublicKey = parameters.devicePublicKey,
      sourceVersion = parameters.sourceVersion,
      wifi = Iap2WirelessSessionParameters(
        parameters.ssid,
        parameters.passphrase,
        parameters.channel,
        parameters.addresses,
        parameters.security.wireValue
      ),
      deviceIdentifier = parameters.deviceIdentifier
    )

  /**
   * The wired variant gives no Wi-Fi parameters, offers the endpoint's IPv6 addresses and sends a
   * fixed sourceVersion.
   */
  fun carPlayStartSession(endpoint: Iap2WiredCarPlayEndpoint): Iap2Frame =
    Iap2CarPlayMessages.startSession(
      port = endpoint.airPlayPort,
      devicePublicKey = endpoint.publicKey,
      sourceVersion = "950.7.1",
      addresses = endpoint.ipv6Addresses,
      wifi = null,
      deviceIdentifier = endpoint.deviceIdentifier
    )

  fun carPlayAvailabilitySummary(payload: ByteArray): String =
    try {
      // A missing wired section logs as available=null with transport "none". Any RuntimeException
      // from decoding becomes a log string instead of propagating.
      val wired = Iap2CarPlayMessages.availability(payload).wired
      "iap2 4300 wiredAvailable=${wired?.available} usbTransport=${wired?.identifier ?: "none"}"
    } catch (error: RuntimeException) {
      "iap2 4300 decode failed: ${error.message}"
    }

  // A frame's parameters for logs, as id:length pairs: "[0000:1,0001:18]".
  fun of(frame: Iap2Frame): String =
    try {
      // Only Iap2ProtocolException is turned into the "undecodable" text; other exceptions
      // propagate.
      Iap2ParameterList.parse(frame.payload).parameters.joinToString(",", "[", "]") {
        MenuHostHelper.hex(it.id) + ":" + it.bytes.size
      }
    } catch (error: Iap2ProtocolException) {
      "undecodable(${frame.payload.size} bytes: ${error.message})"
    }

  /**
   * Builds five fresh frames on each call, in a fixed order: now playing, route guidance, power,
   * communications, then call state.
   */
  fun subscriptions(): List<Iap2Frame> = listOf(
    Iap2BodyBuilder(Iap2Endpoints.START_NOW_PLAYING_UPDATES).run {
      group(0) { void(1); void(2); void(13) }
      group(1) { void(1); void(2); void(13) }
      build()
    },
    Iap2BodyBuilder(Iap2Endpoints.START_ROUTE_GUIDANCE_UPDATES).run {
      u16(0, 42)
      void(1)
      void(2)
      build()
    },
    Iap2BodyBuilder(Iap2Endpoints.START_POWER_UPDATES).run {
      void(4)
      void(5)
      void(6)
      build()
    },
    Iap2BodyBuilder(Iap2Endpoints.START_COMMUNICATIONS_UPDATES).run {
      void(0)
      void(4)
      void(5)
      build()
    },
    Iap2BodyBuilder(Iap2Endpoints.START_CALL_STATE_UPDATES).run {
      void(0)
      void(1)
      void(2)
      void(3)
      void(4)
      void(11)
      build()
    }
  )

  // Milliseconds left until the deadline (in System.nanoTime units), capped at 300 s; 0 once passed.
  fun remainingMillis(deadlineNanos: Long): Long {
    val remaining = deadlineNanos - System.nanoTime()
    // Same rounding and 300 s cap as identificationRemainingMillis, but it returns 0 instead of
    // throwing.
    return if (remaining <= 0L) 0L else minOf(300_000L, (remaining + 999_999L) / 1_000_000L)
  }

  fun remainingMillis(deadline: Iap2ControlDeadline): Long {
    // An unlimited, authenticated deadline never expires and always reports 30 s. An unlimited one
    // that is not authenticated gets a 60 s budget.
    if (deadline.unlimited && deadline.authenticated) return 30_000L
    val budgetMillis = if (deadline.unlimited) 60_000L else deadline.timeoutMillis
    val elapsedNanos = deadline.clockNanos() - deadline.startedNanos
    // Negative elapsed time counts as 0. With a 5000 ms budget and 4.2 s elapsed, 800 ms remain;
    // larger results are capped at 30 s.
    val remainingNanos = budgetMillis * 1_000_000L - elapsedNanos.coerceAtLeast(0L)
    if (remainingNanos <= 0L) return 0L
    val remainingMillis = (remainingNanos + 999_999L) / 1_000_000L
    return minOf(remainingMillis, 30_000L)
  }

  fun sendCommand(
    connection: UsbDeviceConnection,
    command: ByteArray
  ): Int = connection.controlTransfer(0x20, 0, 0, 0, command, command.size, 1_000)

  fun open(devicePath: String): LinuxI2cTransport =
    try {
      if (!LinuxI2cTransport.I2C_DEVICE_PATH.matches(devicePath)) {
        throw I2cTransportException.Nack(
          "I2C device path must be /dev/i2c-N: $devicePath",
          I2cNackKind.INVALID_REQUEST
        )
      }
      // The path-format NACK is not a LinuxI2cNativeException, so it escapes the catch unchanged.
      // Only failures from native open are mapped.
      LinuxI2cTransport(LinuxI2cNative.INSTANCE.open(devicePath))
    } catch (error: LinuxI2cNativeException) {
      throw mapNativeError(error)
    }

  fun open(underlying: BlockingDuplexByteStream, pairRecord: LockdownPairRecord): TlsDuplexChannel =
    try {
      val engine = LockdownTlsEngineFactory.create(pairRecord)
      val supported = engine.supportedProtocols.toSet()
      // Keeps ALLOWED_PROTOCOLS order, limited to protocols the engine supports.
      val enabled = TlsDuplexChannel.ALLOWED_PROTOCOLS.filter { it in supported }.toTypedArray()
      if (enabled.isEmpty()) {
        throw IphoneUsbException.Protocol("TLS engine supports neither TLSv1.2 nor TLSv1.3", 0)
      }
      engine.enabledProtocols = enabled
      val channel = TlsDuplexChannel(underlying, engine)
      // The handshake runs before returning, so a returned channel is ready for use. Once the
      // channel is returned, it holds the stream.
      channel.performHandshake()
      channel
    } catch (error: Exception) {
      try {
        // On any failure, the stream is closed here so the caller never owns it. A failure in
        // close is ignored, so the original error is the one rethrown.
        underlying.close()
      } catch (_: Exception) {
      }
      throw error
    }

  fun mapNativeError(error: LinuxI2cNativeException): I2cTransportException =
    when (error.errnoCode) {
      1, 13 -> I2cTransportException.Nack(
        error.message ?: "I2C permission denied",
        I2cNackKind.ADDRESS
      )
      110 -> I2cTransportException.Nack(
        error.message ?: "I2C transaction timed out",
        I2cNackKind.TIMEOUT,
        error
      )
      121 -> I2cTransportException.Nack(
        error.message ?: "I2C remote NACK",
        I2cNackKind.REMOTE
      )
      2, 6, 9, 16, 19 -> I2cTransportException.DeviceUnavailable(
        error.message ?: "I2C device unavailable", error
      )
      else -> I2cTransportException.Nack(
        error.message ?: "I2C native operation failed",
        I2cNackKind.PROTOCOL,
        error
      )
    }
}
