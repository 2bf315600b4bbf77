/**
 * Compatibility helpers that call a platform API where the running SDK has it and fall back to an
 * older one or do nothing below that level.
 */
package com.evvelin.xcertplay

import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ImageViewCompat
import com.evvelin.xcertplay.compat.RealApi

/**
 * Removes the press/elevation animator on API 21 and up; older levels have no state list
 * animator, so nothing is done.
 */
fun TextView.clearStateListAnimatorCompat() {
    if (RealApi.SDK_INT >= 21) {
        stateListAnimator = null
    }
}

/**
 * Returns an ID that is not already handed out. IDs stay in 1..0xFFFFFF because higher values can
 * clash with aapt-generated resource IDs.
 */
fun generateViewIdCompat(): Int = ViewCompat.generateViewId()

/**
 * Below API 21 the ripple is replaced by a StateListDrawable: a tinted copy of the content
 * while pressed, and the original content otherwise. The mask may be null.
 */
fun rippleCompat(color: ColorStateList, content: Drawable, mask: Drawable?): Drawable {
    if (RealApi.SDK_INT >= 21) {
        return RippleDrawable(color, content, mask)
    }
    val stateListDrawable = StateListDrawable()
    val pressed = intArrayOf(android.R.attr.state_pressed)
    // Uses the pressed-and-enabled color, falling back to the list's default color.
    val colorForState = color.getColorForState(
        intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled), color.defaultColor)
    // Tints a fresh mutated copy so the filter does not reach other drawables that share the same
    // constant state. If no copy can be made, the pressed state shows the untinted content.
    val copy = content.constantState?.newDrawable()?.mutate()
    val pressedDrawable: Drawable = when {
        copy == null -> content
        // With no mask, the whole content is washed with the pressed color (SRC_ATOP keeps the
        // content's alpha).
        mask == null -> PressedWash(copy, null, PorterDuffColorFilter(colorForState, PorterDuff.Mode.SRC_ATOP))
        else -> {
            val wash: Drawable = if (mask is ColorDrawable) {
                // A ColorDrawable mask is replaced by a solid layer in the pressed color.
                ColorDrawable(colorForState)
            } else {
                // If the mask could not be copied, the filter is set on the mask that was passed
                // in.
                (mask.constantState?.newDrawable()?.mutate() ?: mask).apply {
                    colorFilter = PorterDuffColorFilter(colorForState, PorterDuff.Mode.SRC_IN)
                }
            }
            PressedWash(copy, wash, null)
        }
    }
    // The pressed entry must be added before the empty state set. StateListDrawable picks the
    // first match, and an empty set matches every state.
    stateListDrawable.addState(pressed, pressedDrawable)
    stateListDrawable.addState(IntArray(0), content)
    return stateListDrawable
}

/** The drawable may be null to clear the background. */
@Suppress("DEPRECATION")
fun View.setBackgroundCompat(drawable: Drawable?) {
    if (RealApi.SDK_INT >= 16) {
        background = drawable
        return
    }
    setBackgroundDrawable(drawable)
}

fun ImageView.setImageTintCompat(tint: ColorStateList?) {
    if (RealApi.SDK_INT >= 21) {
        // ImageViewCompat also refreshes the drawable on API 21, where the new tint is otherwise
        // not drawn until the drawable state changes.
        ImageViewCompat.setImageTintList(this, tint)
        return
    }
    // Below API 21 a single color filter is taken from the current drawable state. It does not
    // follow later state changes; a null list clears it.
    if (tint == null) {
        clearColorFilter()
    } else {
        setColorFilter(tint.getColorForState(drawableState, tint.defaultColor), PorterDuff.Mode.SRC_IN)
    }
}

/** Below API 17 there is no RTL layout, so end maps to the right margin. */
fun LinearLayout.LayoutParams.setMarginEndCompat(margin: Int) {
    MarginLayoutParamsCompat.setMarginEnd(this, margin)
}

/** Below API 17, start maps to the left margin. */
fun LinearLayout.LayoutParams.setMarginStartCompat(margin: Int) {
    MarginLayoutParamsCompat.setMarginStart(this, margin)
}

fun Window.setNavigationBarColorCompat(color: Int) {
    if (RealApi.SDK_INT >= 21) {
        navigationBarColor = color
    }
}

fun SeekBar.setProgressTintCompat(tint: ColorStateList?) {
    if (RealApi.SDK_INT >= 21) {
        progressTintList = tint
        return
    }
    // Below API 21 the progress drawable is replaced with a tinted wrapper; nothing happens if
    // there is no drawable.
    progressDrawable?.let { progressDrawable = tintedCompat(it, tint) }
}

fun SeekBar.setSplitTrackCompat() {
    if (RealApi.SDK_INT >= 21) {
        // On API 21 and up, stops the track from being cut out around the thumb.
        splitTrack = false
    }
}

fun Window.setStatusBarColorCompat(color: Int) {
    if (RealApi.SDK_INT >= 21) {
        statusBarColor = color
    }
}

fun SeekBar.setThumbTintCompat(tint: ColorStateList?) {
    val sdkInt = RealApi.SDK_INT
    if (sdkInt >= 21) {
        thumbTintList = tint
        return
    }
    // SeekBar.getThumb exists only from API 16, so below that the thumb stays untinted.
    if (sdkInt >= 16) {
        thumb?.let { setThumb(tintedCompat(it, tint)) }
    }
}

/**
 * Mutates the drawable that is passed in. Below API 23 the result may be a wrapper, so callers
 * must use the returned drawable. A null list clears the tint.
 */
fun tintedCompat(drawable: Drawable, tint: ColorStateList?): Drawable {
    val wrapped = DrawableCompat.wrap(drawable.mutate())
    DrawableCompat.setTintList(wrapped, tint)
    return wrapped
}
