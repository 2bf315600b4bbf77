package com.evvelin.xcertplay.airplay

/**
 * What the iPhone says about itself in its first SETUP: id, name, model, OS version and AirPlay
 * source version. A value it did not send is null.
 */
data class AirPlayDeviceInfo(
    val deviceId: String?,
    val name: String?,
    val model: String?,
    val osVersion: String?,
    val sourceVersion: String?,
) {
    /** "model=… ios=… airplay=…" for the logs and the last-iPhone record. */
    fun summary(): String = AirPlayPeerDiagnostics.summary(model, osVersion, sourceVersion)

    companion object {
        /** Reads the SETUP body; the OS version is `osVersion`, else the build `osBuildVersion`. */
        @JvmStatic
        fun from(setup: Map<String, Any?>): AirPlayDeviceInfo {
            fun text(key: String) = (setup[key] as? String)?.takeIf { it.isNotBlank() }
            return AirPlayDeviceInfo(
                deviceId = text("deviceID"),
                name = text("name"),
                model = text("model"),
                osVersion = text("osVersion") ?: text("osBuildVersion"),
                sourceVersion = text("sourceVersion"),
            )
        }
    }
}
