package com.evvelin.xcertplay.airplay

/** What the connected iPhone reported about itself, for logs and the last-iPhone record. */
object AirPlayPeerDiagnostics {

    /**
     * "model=… ios=… airplay=…" from the peer's values. A value the peer did not report (null or
     * blank) is left out with its key, so readers see it as absent.
     */
    @JvmStatic
    fun summary(model: String?, osVersion: String?, airPlayVersion: String?): String =
        listOfNotNull(
            model?.takeIf { it.isNotBlank() }?.let { "model=$it" },
            osVersion?.takeIf { it.isNotBlank() }?.let { "ios=$it" },
            airPlayVersion?.takeIf { it.isNotBlank() }?.let { "airplay=$it" },
        ).joinToString(" ")
}
