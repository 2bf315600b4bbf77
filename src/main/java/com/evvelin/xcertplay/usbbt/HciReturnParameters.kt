package com.evvelin.xcertplay.usbbt

/** Return parameters of the controller-information commands, as the host keeps them. */
object HciReturnParameters {
    /** Read Local Version Information. */
    data class LocalVersion(
        val hciVersion: Int,
        val hciRevision: Int,
        val lmpVersion: Int,
        val manufacturer: Int,
        val lmpSubversion: Int,
    )

    /** Read Buffer Size. */
    data class BufferSize(
        val aclDataLength: Int,
        val scoDataLength: Int,
        val aclPackets: Int,
        val scoPackets: Int,
    )
}
