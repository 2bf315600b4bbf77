package com.evvelin.xcertplay

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.widget.TextView

/**
 * A text view that shrinks its text, down to [minSp], until it fits in [lines] lines of the width
 * it gets; below that it ellipsizes. The size set with setTextSize is the largest it uses.
 */
class FitText(context: Context, private val lines: Int, private val minSp: Float) : TextView(context) {
    /** The size asked for, in pixels; the shown size is at most this. */
    private var wantedPx = textSize
    private var fitting = false
    private val probe = TextPaint()

    init {
        maxLines = lines
        ellipsize = TextUtils.TruncateAt.END
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        if (!fitting) wantedPx = textSize
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingLeft - compoundPaddingRight
        if (mode != MeasureSpec.UNSPECIFIED && width > 0 && !text.isNullOrEmpty()) {
            val density = resources.displayMetrics.scaledDensity
            val minPx = minSp * density
            var px = wantedPx
            // Half a scaled point at a time: 18sp to 13sp takes at most ten steps.
            while (px > minPx && !fits(px, width)) px = maxOf(minPx, px - 0.5f * density)
            if (px != textSize) {
                fitting = true
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
                fitting = false
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun fits(px: Float, width: Int): Boolean {
        probe.set(paint)
        probe.textSize = px
        val value = text.toString()
        // One line: the whole text must fit the width, as no line break may be taken.
        if (lines <= 1) return probe.measureText(value) <= width
        @Suppress("DEPRECATION")
        val layout = StaticLayout(value, probe, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, includeFontPadding)
        return layout.lineCount <= lines
    }
}
