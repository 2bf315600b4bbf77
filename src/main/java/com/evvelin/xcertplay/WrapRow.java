/*
 * Lays out a two-child row: onMeasure decides whether the second child fits beside the first and
 * stores that in stacked, and onLayout, which runs after measuring, reads it to place the
 * children. A GONE second child counts as absent, the first child is required, and place mirrors
 * positions in right-to-left layouts.
 */
package com.evvelin.xcertplay;

import java.util.Objects;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;


/** A row of two children: the second sits at the end beside the first, or below it when the two do
 * not fit side-by-side and the second is wide; the first takes the remaining width. */
public final class WrapRow extends ViewGroup {
    public final int gap;
    public boolean stacked;

    public WrapRow(DiPlayActivity diPlayActivity, int gap) {
        super(diPlayActivity);
        this.gap = gap;
    }

    /**
     * offset counts from the start edge inside the padding; in RTL the left edge is width minus
     * right padding minus offset minus the child's width.
     */
    public static final void place(boolean rtl, int width, WrapRow wrapRow, View view, int offset, int top) {
        int left;
        if (rtl) {
            left = (width - wrapRow.getPaddingRight()) - offset - view.getMeasuredWidth();
        } else {
            left = wrapRow.getPaddingLeft() + offset;
        }
        view.layout(left, top, view.getMeasuredWidth() + left, view.getMeasuredHeight() + top);
    }

    public final boolean getStacked() {
        return this.stacked;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean rtl = false;
        if (ViewCompat.getLayoutDirection(this) == 1) {
            rtl = true;
        }
        int width = right - left;
        int height = (getHeight() - getPaddingTop()) - getPaddingBottom();
        View first = getChildAt(0);
        View second = getChildAt(1);
        if (second == null) {
            second = null;
        } else if (second.getVisibility() == 8) {
            second = null;
        }
        int innerWidth = (width - getPaddingLeft()) - getPaddingRight();
        // Stacked: the first child sits at the top start, the second at the end edge below the
        // first plus gap; side by side both are centred vertically.
        if (this.stacked && second != null) {
            Objects.requireNonNull(first);
            place(rtl, width, this, first, 0, getPaddingTop());
            place(rtl, width, this, second, innerWidth - second.getMeasuredWidth(), first.getMeasuredHeight() + getPaddingTop() + this.gap);
            return;
        }
        Objects.requireNonNull(first);
        place(rtl, width, this, first, 0, (height - first.getMeasuredHeight()) / 2 + getPaddingTop());
        if (second != null) {
            place(rtl, width, this, second, innerWidth - second.getMeasuredWidth(), (height - second.getMeasuredHeight()) / 2 + getPaddingTop());
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()) - getPaddingRight();
        View first = getChildAt(0);
        View second = getChildAt(1);
        View view = second == null ? null : second.getVisibility() == 8 ? null : second;
        // UNSPECIFIED spec, so children report their natural size; the second child is capped at
        // the inner width with AT_MOST.
        int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        int measuredHeight = 0;
        int measuredWidth = 0;
        if (view != null) {
            view.measure(View.MeasureSpec.makeMeasureSpec(size, Integer.MIN_VALUE), makeMeasureSpec);
            measuredWidth = view.getMeasuredWidth();
            measuredHeight = view.getMeasuredHeight();
        }
        first.measure(makeMeasureSpec, makeMeasureSpec);
        int firstWidth = first.getMeasuredWidth();
        int gap = this.gap;
        boolean stack = false;
        // Stacks only when the pair does not fit and the second child plus gap exceeds 42% of the
        // inner width: inner 400, gap 8, first 250, second 180 give 438 > 400 and 188 > 168, so
        // stacked; a second child of 100 gives 358, which fits.
        if (measuredWidth > 0 && firstWidth + gap + measuredWidth > size && measuredWidth + gap > size * 0.42f) {
            stack = true;
        }
        this.stacked = stack;
        if (!stack && measuredWidth != 0) {
            // Side by side the first child gets the remaining width, measured EXACTLY and clamped
            // to 0; stacked, it gets the whole inner width.
            size = (size - measuredWidth) - gap;
        }
        first.measure(View.MeasureSpec.makeMeasureSpec(size >= 0 ? size : 0, 1073741824), makeMeasureSpec);
        // Stacked heights add up with the gap, while side-by-side heights take the larger; padding
        // and the minimum height apply before resolving against the parent's spec.
        int contentHeight = this.stacked ? first.getMeasuredHeight() + gap + measuredHeight : Math.max(first.getMeasuredHeight(), measuredHeight);
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.resolveSize(Math.max(contentHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight()), heightMeasureSpec));
    }
}
