package com.evvelin.xcertplay.usbbt

import java.util.Arrays

/**
 * What the Bluetooth controller reported about itself.
 *
 * @property address the controller's own address.
 * @property version the controller's local version information.
 * @property features the controller's feature bytes.
 * @property buffer the controller's buffer sizes.
 * @property inquiryTxPower the controller's inquiry transmit power level.
 */
data class UsbBtControllerInfo(
  val address: BdAddr? = null,
  val version: HciReturnParameters.LocalVersion? = null,
  val features: ByteArray? = null,
  val buffer: HciReturnParameters.BufferSize? = null,
  val inquiryTxPower: Int? = null,
) {
  // Feature bytes are compared by content, not by reference.
  override fun equals(other: Any?): Boolean {
    // Two null feature arrays count as equal.
    if (other is UsbBtControllerInfo) {
      if (other.address == address && other.version == version && other.buffer == buffer &&
          other.inquiryTxPower == inquiryTxPower && Arrays.equals(other.features, features)) {
        return true
      }
    }
    return false
  }

  // Only address and version take part in the hash.
  override fun hashCode(): Int {
    // A null address or version hashes as 0. Objects equal under equals share both fields, so
    // their hashes always match.
    var hash: Int = address.hashCode() * 31
    return hash + version.hashCode()
  }

}
