package com.evvelin.xcertplay

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

class RowValueBox(
    activity: DiPlayActivity,
    val name: TextView,
    val chevron: TextView,
    val chevronGap: Int
) : FrameLayout(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With an UNSPECIFIED width there is no limit to share, so the spec passes through
        // unchanged.
        val available = if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            widthMeasureSpec
        } else {
            val inner = View.MeasureSpec.getSize(widthMeasureSpec) - chevronGap
            val chevronWidth = chevron.paint.measureText("\u203a").toInt() +
                chevron.paddingLeft + chevron.paddingRight
            val availableName = inner - chevronWidth
            val full = name.paint.measureText(name.text, 0, name.text.length)
            // Find the widest unbreakable word in the text.
            val text = name.text
            var maxWordWidth = 0f
            var start = 0
            // The loop runs to text.length inclusive so the last word is measured. Runs of
            // whitespace give empty spans, which the i > start check skips.
            for (i in 0..text.length) {
                if (i == text.length || text[i].isWhitespace()) {
                    if (i > start) {
                        val word = text.substring(start, i)
                        maxWordWidth = maxOf(
                            maxWordWidth, name.paint.measureText(word)
                        )
                    }
                    start = i + 1
                }
            }

            // The name keeps at least 45% of the space or the width of its widest word,
            // whichever is larger, but never more than its full width.
            val floor = minOf(full, maxWordWidth.coerceAtLeast(availableName * 0.45f))

            // The value box gets the rest, but never less than 30% of the space.
            val allotted = (availableName - (floor + name.paddingLeft + name.paddingRight + 1)).toInt()
                .coerceAtLeast((availableName * 0.30f).toInt().coerceAtLeast(0))
            // The width is capped at the parent's size and passed as AT_MOST, so the box may
            // measure narrower.
            View.MeasureSpec.makeMeasureSpec(
                allotted.coerceAtMost(View.MeasureSpec.getSize(widthMeasureSpec)),
                View.MeasureSpec.AT_MOST
            )
        }
        super.onMeasure(available, heightMeasureSpec)
    }
}
