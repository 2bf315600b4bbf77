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
    ) {
        /** The Bluetooth Core version the LMP version stands for ("5.0" for 9); "?" and the number when unknown. */
        val coreVersionName: String
            get() = UsbBtSettings.CORE_VERSIONS.getOrNull(lmpVersion) ?: "?$lmpVersion"
    }

    /** Read Buffer Size. */
    data class BufferSize(
        val aclDataLength: Int,
        val scoDataLength: Int,
        val aclPackets: Int,
        val scoPackets: Int,
    )
}
