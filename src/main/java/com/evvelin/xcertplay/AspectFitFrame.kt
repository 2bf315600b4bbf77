package com.evvelin.xcertplay

import android.content.Context
import android.widget.FrameLayout

/**
 * A frame that keeps the aspect of a [streamWidth] x [streamHeight] picture: it takes the largest
 * size of that aspect that fits the space it is given, so the parent shows bars beside or above it.
 */
class AspectFitFrame(context: Context, private val streamWidth: Int, private val streamHeight: Int) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availW = MeasureSpec.getSize(widthMeasureSpec)
        val availH = MeasureSpec.getSize(heightMeasureSpec)
        if (streamWidth <= 0 || streamHeight <= 0 || availW <= 0 || availH <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // Width-bound when the space is relatively taller than the picture, height-bound otherwise.
        var w = availW
        var h = (availW.toLong() * streamHeight / streamWidth).toInt()
        if (h > availH) {
            h = availH
            w = (availH.toLong() * streamWidth / streamHeight).toInt()
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }
}
