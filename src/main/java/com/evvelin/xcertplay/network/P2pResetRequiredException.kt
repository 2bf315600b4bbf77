package com.evvelin.xcertplay.network

import java.io.IOException

/**
 * A Wi-Fi Direct group is already up before the app made its own, so the group must be reset
 * (removed) before a new one can be created. The tag lets [HotspotIpv4.visibleReason] show the
 * person the text after it.
 */
class P2pResetRequiredException : IOException(
    "[WIFI_P2P_RECOVERY] Another Wi-Fi Direct group is already up on the head unit. " +
        "Reset Wi-Fi Direct, or close the other projection app, then reconnect."
)
