/*
 * A ScrollView that never measures taller than maxHeightPx. A new cap from setMaxHeightPx takes
 * effect at the next measure pass, because the setter requests no layout.
 */
package com.evvelin.xcertplay;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

public final class MaxHeightScrollView extends ScrollView {
    public int maxHeightPx;

    public MaxHeightScrollView(Context context, int i) {
        super(context);
        this.maxHeightPx = i;
    }

    public final int getMaxHeightPx() {
        return this.maxHeightPx;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Whatever the parent's height mode, the view is measured with AT_MOST
        // (Integer.MIN_VALUE). The limit is min(offered size, maxHeightPx), or maxHeightPx when
        // the mode is UNSPECIFIED (0). For example, an offer of 800 with a cap of 500 measures at
        // most 500.
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int mySizeSpec = View.MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(mode == 0 ? this.maxHeightPx : Math.min(mySizeSpec, this.maxHeightPx), Integer.MIN_VALUE));
    }

    public final void setMaxHeightPx(int i) {
        this.maxHeightPx = i;
    }
}
