/*
 * Measures and places child views in wrapping rows, with gap as the spacing both across and down.
 * onMeasure and onLayout run the same wrap test over the same measured widths, so the lines found
 * while measuring are the lines laid out.
 */
package com.evvelin.xcertplay;

import android.view.View;
import android.view.ViewGroup;

import com.evvelin.xcertplay.compat.RealApi;

/**
 * Lays chips out in a row (right to left in RTL), wrapping onto a new line when the next chip
 * does not fit. Each chip keeps its own width.
 */
public final class ChipFlow extends ViewGroup {
    public final int gap;

    public ChipFlow(WheelKeysActivity activity, int gap) {
        super(activity);
        this.gap = gap;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int lineWidth = 0; int lineHeight = 0; int totalHeight = 0;
        int content = View.MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // no stretching: a chip is as wide as the label it carries
            child.measure(View.MeasureSpec.makeMeasureSpec(Math.max(content, 0), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The lineWidth > 0 check keeps a chip wider than the content on a line of its own
            // rather than leaving an empty line above it. lineWidth includes a trailing gap: with
            // content 300, chips 100 wide and gap 10, the third chip sees 220 + 100 = 320 and
            // wraps.
            if (lineWidth > 0 && lineWidth + child.getMeasuredWidth() > content) {
                totalHeight += lineHeight + gap;
                lineWidth = 0; lineHeight = 0;
            }
            lineWidth += child.getMeasuredWidth() + gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // Height is every finished line plus its gap, the last line's height and the vertical
        // padding, resolved against the parent's spec.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(totalHeight + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int content = right - left - getPaddingLeft() - getPaddingRight();
        boolean rtl = RealApi.SDK_INT >= 17 && getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        int lineWidth = 0; int lineHeight = 0; int y = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (lineWidth > 0 && lineWidth + child.getMeasuredWidth() > content) {
                y += lineHeight + gap;
                lineWidth = 0; lineHeight = 0;
            }
            // In RTL the offset is counted from the right padding edge, so the first chip of each
            // line sits rightmost.
            int x = rtl ? (right - left) - getPaddingRight() - lineWidth - child.getMeasuredWidth()
                    : getPaddingLeft() + lineWidth;
            child.layout(x, getPaddingTop() + y, x + child.getMeasuredWidth(),
                    getPaddingTop() + y + child.getMeasuredHeight());
            lineWidth += child.getMeasuredWidth() + gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
