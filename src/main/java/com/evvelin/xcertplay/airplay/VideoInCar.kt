package com.evvelin.xcertplay.airplay

/**
 * Video from the iPhone played on the car's screen (the iPhone hands over a video URL): whether
 * it may play now, and the player's state as the iPhone asks for it.
 */
object VideoInCar {
    /** Whether video may play on the car's screen now (the car is parked); a gate owns it. */
    @JvmField @Volatile var allowed = false

    /** The player as the iPhone sees it: times in seconds, [buffered] up to where it has loaded. */
    class PlayerState(
        @JvmField val prepared: Boolean,
        @JvmField val playing: Boolean,
        @JvmField val position: Double,
        @JvmField val duration: Double,
        @JvmField val buffered: Double,
    ) {
        override fun toString(): String =
            "PlayerState(prepared=$prepared, playing=$playing, position=$position, duration=$duration, buffered=$buffered)"
    }
}
