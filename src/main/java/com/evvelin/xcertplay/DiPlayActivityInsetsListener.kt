package com.evvelin.xcertplay

import android.view.View

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import kotlin.math.max

/**
 * Pads the view by the system bar and display cutout insets, keeping at least
 * the given top and bottom padding.
 */
class DiPlayActivityInsetsListener(
    private val horizontalPad: Int,
    private val minTop: Int,
    private val minBottom: Int
) : OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
        // Sides add the pad to the inset. Top and bottom take the larger value: minTop 24 with a
        // 63 status bar gives 63, not 87.
        v.setPadding(
            horizontalPad + bars.left, max(minTop, bars.top),
            horizontalPad + bars.right, max(minBottom, bars.bottom)
        )
        // Insets are returned unconsumed, so child views still receive them.
        return insets
    }
}
