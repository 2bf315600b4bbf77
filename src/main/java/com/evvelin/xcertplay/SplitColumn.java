/*
 * Lays out its child views in one of two ways chosen by layoutKind. Kind 0 stacks the visible
 * children in a single column of equal heights that share the container height. Any other kind
 * flows children left to right (mirrored in right-to-left layouts), wrapping into rows. onMeasure
 * and onLayout use the same row-breaking rule, so the measured height matches the rows that are
 * later placed.
 */
package com.evvelin.xcertplay;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;


public final class SplitColumn extends ViewGroup {
    // 0: equal-height column filling the height; otherwise wrapping rows with minChild as row spacing
    public final int layoutKind;
    /**
     * Space between neighbours: vertical between stacked children in kind 0, horizontal between
     * children of one row otherwise.
     */
    public final int gap;
    /**
     * In kind 0 this is the smallest height each child needs, which sets the content height; in
     * wrapping mode it is the space between rows.
     */
    public final int minChild;

    public SplitColumn(Activity activity, int gap, int minChild, int layoutKind) {
        super(activity);
        this.layoutKind = layoutKind;
        this.gap = gap;
        this.minChild = minChild;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        switch (this.layoutKind) {
            case 0:
                ArrayList<View> list = shown();
                if (!list.isEmpty()) {
                    // Every child gets the first child's height, which is valid because onMeasure
                    // measured them all to the same exact height.
                    int childHeight = list.get(0).getMeasuredHeight();
                    int total = ((b - t) - getPaddingTop()) - getPaddingBottom();
                    int available = total - (list.size() * childHeight);
                    // The integer division in onMeasure can leave a few pixels unused. Example:
                    // 300 px, three children, gap 10 gives children of 93 px, so the leftover is
                    // 300 - 279 - 20 = 1.
                    int leftover = available - ((list.size() - 1) * this.gap);
                    if (leftover < 0) {
                        leftover = 0;
                    }
                    int y = getPaddingTop();
                    int index = 0;
                    for (Object next : list) {
                        int nextIndex = index + 1;
                        View child = (View) next;
                        child.layout(getPaddingLeft(), y, getPaddingLeft() + child.getMeasuredWidth(), y + childHeight);
                        y += childHeight + this.gap;
                        // Spread the leftover pixels one by one over the gaps
                        if (leftover > 0 && index < list.size() - 1) {
                            y++;
                            leftover--;
                        }
                        index = nextIndex;
                    }
                    return;
                }
                return;
            default:
                int width = r - l;
                boolean rtl;
                // A layout direction of 1 means right-to-left, and positions are mirrored.
                if (ViewCompat.getLayoutDirection(this) == 1) {
                    rtl = true;
                } else {
                    rtl = false;
                }
                int rowTop = 0;
                int rowWidth = 0;
                int rowHeight = 0;
                int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child2 = getChildAt(i);
                    int hGap = this.gap;
                    // A row breaks only when it already holds a child, so a child wider than the
                    // row still gets a row of its own instead of looping.
                    if (rowWidth > 0 && rowWidth + hGap + child2.getMeasuredWidth() > width) {
                        rowTop += rowHeight + this.minChild;
                        rowWidth = 0;
                        rowHeight = 0;
                    }
                    if (rowWidth <= 0) {
                        hGap = 0;
                    }
                    int x = rowWidth + hGap;
                    int left;
                    if (rtl) {
                        // Mirrors the left-to-right offset. Example: width 200, offset 0, child 50
                        // wide gives left 150.
                        left = (width - x) - child2.getMeasuredWidth();
                    } else {
                        left = x;
                    }
                    child2.layout(left, rowTop, left + child2.getMeasuredWidth(), rowTop + child2.getMeasuredHeight());
                    rowWidth = x + child2.getMeasuredWidth();
                    rowHeight = Math.max(rowHeight, child2.getMeasuredHeight());
                }
                return;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (this.layoutKind) {
            case 0:
                ArrayList<View> list = shown();
                int count = list.size();
                int w = View.MeasureSpec.getSize(widthMeasureSpec);
                // Content height is minChild per child, the gaps between them and the padding;
                // with no visible children it is 0 and padding is ignored.
                int contentH = count == 0 ? 0 : ((this.minChild * count) + ((count - 1) * this.gap) + getPaddingTop()) + getPaddingBottom();
                int inH = View.MeasureSpec.getSize(heightMeasureSpec);
                int mode = View.MeasureSpec.getMode(heightMeasureSpec);
                // An AT_MOST spec (MIN_VALUE) caps the content height at the offered size. An
                // EXACTLY spec (1073741824) takes the offered size. An UNSPECIFIED spec uses the
                // content height.
                int h = mode != Integer.MIN_VALUE ? mode != 1073741824 ? contentH : inH : Math.min(contentH, inH);
                int childH;
                if (count != 0) {
                    int avail = (h - getPaddingTop()) - getPaddingBottom();
                    // Splits the inner height equally after removing the gaps. Negative results,
                    // for example when padding exceeds the height, are clamped to 0.
                    childH = (avail - ((count - 1) * this.gap)) / count;
                    if (childH < 0) {
                        childH = 0;
                    }
                } else {
                    childH = 0;
                }
                int inW = (w - getPaddingLeft()) - getPaddingRight();
                // Children are forced to exactly the inner width and the shared height, which
                // onLayout relies on.
                int cw = View.MeasureSpec.makeMeasureSpec(inW >= 0 ? inW : 0, 1073741824);
                int ch = View.MeasureSpec.makeMeasureSpec(childH, 1073741824);
                for (Object element : list) {
                    ((View) element).measure(cw, ch);
                }
                setMeasuredDimension(w, h);
                return;
            default:
                int w2 = View.MeasureSpec.getSize(widthMeasureSpec);
                int usedH = 0;
                int rowWidth = 0;
                int rowHeight = 0;
                int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    // Each child may be as wide as the whole row but has an unconstrained height
                    // (mode 0), so it reports its natural size.
                    child.measure(View.MeasureSpec.makeMeasureSpec(w2, Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(0, 0));
                    int hGap = this.gap;
                    if (rowWidth > 0) {
                        if (rowWidth + hGap + child.getMeasuredWidth() > w2) {
                            usedH += rowHeight + this.minChild;
                            rowWidth = 0;
                            rowHeight = 0;
                        }
                    }
                    if (rowWidth <= 0) {
                        hGap = 0;
                    }
                    rowWidth += child.getMeasuredWidth() + hGap;
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                }
                // The final row's height is added here because usedH only counts rows that were
                // closed by a wrap.
                setMeasuredDimension(w2, getChildCount() != 0 ? usedH + rowHeight : 0);
                return;
        }
    }

    // Children that are not GONE
    public ArrayList<View> shown() {
        // Collects the children in their index order first, then keeps those whose visibility is
        // not GONE (8), preserving that order.
        ArrayList<View> children = new ArrayList<>(getChildCount());
        for (int i = 0; i < getChildCount(); i++) {
            children.add(getChildAt(i));
        }
        ArrayList<View> visible = new ArrayList<>();
        for (View element : children) {
            if (element.getVisibility() != 8) {
                visible.add(element);
            }
        }
        return visible;
    }
}
