package com.evvelin.xcertplay.mfi

import com.evvelin.xcertplay.transport.I2cTransport

/**
 * The MFi authentication coprocessor found on the I2C bus at [address7Bit]. The register protocol
 * (versions, certificate, challenge) is not written yet.
 */
class MfiAuthenticationClient(val transport: I2cTransport, val address7Bit: Int)
