/*
 * Supplies the entries of a five-item navigation menu and resizes its rows to the height a
 * ScrollView is offered. ROUTES, ICONS and labels() are matched by index. Navigation.onMeasure
 * calls fit on its first child, a LinearLayout, before normal measuring, so padding, row heights
 * and spacing are in place first.
 */
package com.renbedor.v11;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.carup.car.R;

/** The main navigation menu; it sizes its rows to fit the available height. */
final class MainMenu {
    /* Parallel to labels() and ICONS. */
    static final String[] ROUTES = {"home", "detection", "settings", "update", "about"};
    static final String[] ICONS = {"home", "diagnostic", "settings", "update", "about"};

    static String[] labels(Context context) {
        return new String[]{Home.lang(context, "首页", "Home"),
                Home.lang(context, "检测", "Detection"),
                context.getString(R.string.settings),
                Home.lang(context, "更新", "Updates"),
                context.getString(R.string.about)};
    }

    private static void fit(LinearLayout layout, int availableHeight) {
        int children = layout.getChildCount();
        // With no rows or no height the layout is left as it is; this also keeps the division by
        // children below from dividing by zero.
        if (children == 0 || availableHeight <= 0) return;
        Context context = layout.getContext();
        int side = Home.d(context, 10);
        int bottom = Home.d(context, 12);
        // Top padding is the height left after the bottom padding and 84 units per row, clamped to
        // 6–100. Example, taking Home.d(context, n) as n: 5 rows in 500 gives 500-12-420 = 68.
        int top = Math.max(Home.d(context, 6),
                Math.min(Home.d(context, 100), availableHeight - bottom - Home.d(context, 84) * children));
        layout.setPadding(side, top, side, bottom);
        // Each row gets an equal share, clamped to 60–96. Continuing the example: (500-68-12)/5 =
        // 84, spacing is 84-78 = 6, so each row is 78 tall with a 6 margin below.
        int rowHeight = Math.min(Home.d(context, 96), Math.max(Home.d(context, 60), (availableHeight - top - bottom) / children));
        int spacing = Math.min(Home.d(context, 18), Math.max(Home.d(context, 4), rowHeight - Home.d(context, 78)));
        for (int i = 0; i < children; i++) {
            View row = layout.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) row.getLayoutParams();
            /* Only request another layout when the row size actually changes. */
            if (params.height != rowHeight - spacing || params.bottomMargin != spacing) {
                params.height = rowHeight - spacing;
                params.bottomMargin = spacing;
                row.setLayoutParams(params);
            }
        }
    }

    static final class Navigation extends ScrollView {
        Navigation(Context context) { super(context); }

        @Override
        /* Fit the rows to a constrained height before measuring. */
        protected void onMeasure(int widthSpec, int heightSpec) {
            // An UNSPECIFIED height carries no usable size, so fit is skipped and the rows keep
            // their previous sizes.
            if (getChildCount() > 0 && MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED) {
                fit((LinearLayout) getChildAt(0), MeasureSpec.getSize(heightSpec));
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
