/*
 * A Runnable whose kind picks one view action. The actions are showing the keyboard for the view,
 * scrolling the view into its enclosing ScrollView, or asking ancestors to bring the view's
 * rectangle on screen. Kind 0 defers the animated rectangle request by posting a kind-4 instance
 * to the view's message queue.
 */
package com.evvelin.xcertplay;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

public final class SettingsKitKt$$ExternalSyntheticLambda0 implements Runnable {
    public final int kind;
    public final View view;

    public SettingsKitKt$$ExternalSyntheticLambda0(View view, int i) {
        this.kind = i;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                View rootView = this.view;
                // Re-posting makes the request run in a later message, after work already queued
                // on the view.
                rootView.post(new SettingsKitKt$$ExternalSyntheticLambda0(rootView, 4));
                return;
            case 1:
                View view = this.view;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            case 2:
                View view2 = this.view;
                // The rectangle covers the whole view in its own coordinates, and true requests an
                // immediate, unanimated scroll.
                view2.requestRectangleOnScreen(new Rect(0, 0, view2.getWidth(), view2.getHeight()), true);
                return;
            case 3:
                View view3 = this.view;
                ViewParent parent = view3.getParent();
                View parent2 = parent instanceof View ? (View) parent : null;
                int top = view3.getTop();
                // Sum offsets up to the enclosing ScrollView
                while (parent2 != null && !(parent2 instanceof ScrollView)) {
                    top += parent2.getTop();
                    ViewParent parent3 = parent2.getParent();
                    parent2 = parent3 instanceof View ? (View) parent3 : null;
                }
                ScrollView scrollView = parent2 instanceof ScrollView ? (ScrollView) parent2 : null;
                if (scrollView != null) {
                    ScrollView scrollView2 = (ScrollView) parent2;
                    // Places the view's top one third of the way down the viewport, clamped at 0.
                    // A top of 900 in a 600-high ScrollView scrolls to 700, and a top of 150
                    // scrolls to 0.
                    int height = top - (scrollView2.getHeight() / 3);
                    scrollView.scrollTo(0, height < 0 ? 0 : height);
                    return;
                }
                return;
            // Kind 4 and any unrecognized kind make the same rectangle request, but animated
            // (immediate is false).
            default:
                View view4 = this.view;
                view4.requestRectangleOnScreen(new Rect(0, 0, view4.getWidth(), view4.getHeight()), false);
                return;
        }
    }
}
