package com.evvelin.xcertplay.airplay

/**
 * The size CarPlay draws at, told to the iPhone as the screen's physical width: the narrower the
 * screen says it is, the larger CarPlay draws (stored as `display_width_physical_mm`).
 */
enum class CarPlaySize(val widthMillimeters: Int) {
    LARGE(150),
    MEDIUM(200),
    SMALL(300),
}
