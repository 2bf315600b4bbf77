package com.evvelin.xcertplay

import android.util.Log
import android.widget.ScrollView
import com.evvelin.xcertplay.usbbt.UsbBtHost

/**
 * Either restores a scroll position, or refuses a USB Bluetooth pairing
 * question that is still open for the same generation and request.
 */
internal class DiPlayDelayedTask private constructor(
    private val kind: Int,
    private val payload: Any,
    private val position: Int
) : Runnable {
    /**
     * Kind 0: position is the scroll offset to restore.
     */
    constructor(scroll: ScrollView, paddingPx: Int) : this(0, scroll, paddingPx)

    /**
     * Kind 1: position holds the prompt generation.
     */
    constructor(generation: Int, request: UsbBtHost.PairingRequest) :
        this(1, request, generation)

    override fun run() {
        when (kind) {
            0 -> (payload as ScrollView).scrollTo(0, position)
            else -> {
                val request = payload as UsbBtHost.PairingRequest
                // Refuse only if the same prompt is still open; a changed generation or request
                // means it was answered or replaced.
                if (position == UsbBtPairingPrompt.generation &&
                    UsbBtPairingPrompt.pending === request) {
                Log.i("xcertplay-boot", "pairing question not answered in time; refused")
                UsbBtPairingPrompt.close(false)
            }
            }
        }
    }
}
