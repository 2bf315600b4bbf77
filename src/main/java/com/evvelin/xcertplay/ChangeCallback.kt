package com.evvelin.xcertplay

/** Told when whether video may play in the car changes ([allowed]). */
fun interface ChangeCallback {
    fun onChanged(allowed: Boolean)
}
