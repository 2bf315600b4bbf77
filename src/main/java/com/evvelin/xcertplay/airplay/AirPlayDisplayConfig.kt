package com.evvelin.xcertplay.airplay

/**
 * One display as the receiver describes it to the phone. Null optional values take the defaults
 * that the display dictionary applies.
 */
data class AirPlayDisplayConfig(
    val widthPixels: Int,
    val heightPixels: Int,
    val widthPhysicalMm: Int?,
    val heightPhysicalMm: Int?,
    val fps: Int,
    val features: Int?,
    val primaryInputDevice: Int,
    val viewArea: AirPlayInsets?,
    val safeArea: AirPlayInsets?,
    val safeAreaDrawOutside: Boolean?,
    val initialUrl: String?,
)
