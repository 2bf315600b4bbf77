package com.evvelin.xcertplay.orchestration

/**
 * Result of probing one MFi coprocessor candidate address.
 *
 * @property deviceVersion MFi device version.
 * @property firmwareVersion MFi firmware version.
 * @property protocolMajor MFi protocol-major version.
 * @property accessoryCertificateLength Accessory certificate length reported by the coprocessor.
 * @property appleCertificateLength Apple certificate length reported by the coprocessor.
 * @property failure Failure reason, if the probe did not complete.
 */
data class MfiCandidateProbe(
    val deviceVersion: Int?,
    val firmwareVersion: Int?,
    val protocolMajor: Int?,
    val accessoryCertificateLength: Int?,
    val appleCertificateLength: Int?,
    val failure: String?,
) {
    /**
     * When failure is set, it replaces the whole description.
     */
    fun describe(): String = failure ?: buildString {
        append("deviceVersion=").append(deviceVersion.hex())
        append(" firmwareVersion=").append(firmwareVersion.hex())
        append(" protocolMajor=").append(protocolMajor.hex())
        // Lengths print in decimal; a null length prints as "null".
        append(" accessoryCertificateLength=").append(accessoryCertificateLength)
        append(" appleCertificateLength=").append(appleCertificateLength)
    }

    /**
     * A null value prints "?". Values pad to two digits, e.g. 5 gives "0x05" and 0x123 gives
     * "0x123".
     */
    private fun Int?.hex(): String = this?.let { "0x${it.toString(16).padStart(2, '0')}" } ?: "?"
}
