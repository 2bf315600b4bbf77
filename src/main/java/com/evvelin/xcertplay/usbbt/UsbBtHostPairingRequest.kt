package com.evvelin.xcertplay.usbbt

/**
 * A pending pairing confirmation for [address]: [number] is shown to the user,
 * whose decision is passed to [answer].
 */
class UsbBtHostPairingRequest(
    val address: BdAddr,
    val number: Int,
    val answer: (Boolean) -> Unit,
) {
    /**
     * Zero-pads to six digits, split 3+3: 1234 → "001 234"; 1234567 → "123 4567".
     */
    val numberText: String
        get() = "%06d".format(number).let { "${it.substring(0, 3)} ${it.substring(3)}" }
}
