/*
 * A Drawable that paints a base drawable with an optional wash layered on top, the two sharing
 * bounds and state. The color filter passed to the constructor is applied to base once, later
 * setColorFilter calls are ignored, and setAlpha reaches only base. Size and padding come from
 * base alone, so the wash is drawn to base's box.
 */
package com.evvelin.xcertplay;

import java.util.Objects;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;


public final class PressedWash extends Drawable {
    public final Drawable base;
    public final Drawable wash;

    /**
     * drawable2 may be null, meaning no overlay. drawable must be non-null, since every method
     * dereferences base.
     */
    public PressedWash(Drawable drawable, Drawable drawable2, PorterDuffColorFilter porterDuffColorFilter) {
        this.base = drawable;
        this.wash = drawable2;
        if (porterDuffColorFilter != null) {
            drawable.setColorFilter(porterDuffColorFilter);
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        Objects.requireNonNull(canvas, "canvas");
        // Base is drawn first so the wash paints over it.
        this.base.draw(canvas);
        Drawable drawable = this.wash;
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    public final int getIntrinsicHeight() {
        return this.base.getIntrinsicHeight();
    }

    @Override
    public final int getIntrinsicWidth() {
        return this.base.getIntrinsicWidth();
    }

    @Override
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, reported whatever the layers contain.
        return -3;
    }

    @Override
    public final boolean getPadding(Rect rect) {
        Objects.requireNonNull(rect, "padding");
        return this.base.getPadding(rect);
    }

    @Override
    public final boolean isStateful() {
        // The drawable is stateful if either layer is, and a null wash counts as not stateful.
        if (!this.base.isStateful()) {
            Drawable drawable = this.wash;
            if (drawable == null || !drawable.isStateful()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onBoundsChange(Rect rect) {
        Objects.requireNonNull(rect, "bounds");
        this.base.setBounds(rect);
        Drawable drawable = this.wash;
        if (drawable != null) {
            drawable.setBounds(rect);
        }
    }

    @Override
    public final boolean onStateChange(int[] iArr) {
        Objects.requireNonNull(iArr, "state");
        boolean state = this.base.setState(iArr);
        Drawable drawable = this.wash;
        // The wash's setState is evaluated before the ||, so both layers always receive the new
        // state. The result is true if either layer changed, which tells the framework to redraw.
        return (drawable != null ? drawable.setState(iArr) : false) || state;
    }

    @Override
    public final void setAlpha(int i) {
        this.base.setAlpha(i);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }
}
