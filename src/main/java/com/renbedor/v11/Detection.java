/*
 * Rebuilds the head-unit check screen inside a frame with a navigation sidebar. apply first
 * applies colours and branding. It then finds the original action bar through the view whose
 * content description is the language label, hides some actions and, for a LinearLayout page,
 * moves the rest into a right-aligned row. Last, it swaps the single content child for a
 * CheckFrame. CheckFrame measures and lays out the sidebar on the left and the original page to
 * its right, below a top inset. Choosing another page in the sidebar opens the main activity and
 * finishes this one.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carup.car.R;
import com.evvelin.xcertplay.HeadUnitCheckActivity;

import java.util.ArrayList;

/** Detection page: a v11 sidebar over the original check workflow. */
public final class Detection {

    /** Whether an original action is hidden: the language selector, the
     * English/中文 switches, Recheck, and Back on the overview page. */
    static boolean hideAction(CharSequence text, CharSequence description,
                                       boolean overview, String back, String recheck,
                                       String language) {
        // Null text and null description never hide a view. Back is hidden only on the overview
        // page. Example: a view whose text equals the back string stays visible on any other page.
        return (description != null && language.contentEquals(description))
                || (text != null && ("English".contentEquals(text)
                || "中文".contentEquals(text)
                || recheck.contentEquals(text)
                || (overview && back.contentEquals(text))));
    }

    /** Finds the view whose content description is the language label. */
    static TextView languageAction(View view, String language) {
        // Depth-first in child order, returning the first match. A missing description is treated
        // as empty, so it can match only an empty label.
        if (view instanceof TextView) {
            CharSequence description = view.getContentDescription();
            if (description == null) description = "";
            if (language.contentEquals(description)) return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                TextView nested = languageAction(group.getChildAt(i), language);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    public static void apply(final HeadUnitCheckActivity a) {
        Home.colors(a);
        // Runs before the early returns, so labels are branded even when wrapping is skipped or
        // was already done.
        Brand.apply(a.findViewById(android.R.id.content));
        if (a.destroyed) return;
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        // Wraps only when the content holds exactly one child; any other layout is left alone.
        if (content == null || content.getChildCount() != 1) return;
        // Once the v11 frame has wrapped the checker, there is nothing left to wrap.
        if (content.getChildAt(0) instanceof CheckFrame) return;
        View original = content.getChildAt(0);
        String language = a.getString(R.string.language_app_language);
        TextView languageView = languageAction(original, language);
        // Without the language view, or when its parent is not a ViewGroup, the page is kept
        // unwrapped so the checker still works.
        if (languageView == null || !(languageView.getParent() instanceof ViewGroup)) {
            Log.e("V11Check", "Original detection actions not found; retaining original page");
            return;
        }
        ViewGroup actions = (ViewGroup) languageView.getParent();
        // Compares the page by its enum name. A null page counts as not the overview, so Back
        // stays shown.
        boolean overview = a.page != null && "OVERVIEW".equals(a.page.name());
        // Counts every child still shown, non-TextViews included. The count is used only when the
        // original page is not a LinearLayout.
        int visible = 0;
        for (int i = 0; i < actions.getChildCount(); ++i) {
            View child = actions.getChildAt(i);
            if (child instanceof TextView) {
                CharSequence text = ((TextView) child).getText();
                CharSequence description = child.getContentDescription();
                if (hideAction(text, description, overview, a.getString(BACK),
                        a.getString(RECHECK), language)) {
                    child.setVisibility(View.GONE);
                }
            }
            if (child.getVisibility() != View.GONE) ++visible;
        }
        if (original instanceof LinearLayout) {
            // Move the remaining actions into a right-aligned row below the header.
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // Takes a snapshot of the shown actions before detaching, because detaching changes
            // the group's child indices.
            ArrayList<View> visibleChildren = new ArrayList<>();
            for (int i = 0; i < actions.getChildCount(); ++i) {
                if (actions.getChildAt(i).getVisibility() != View.GONE) {
                    visibleChildren.add(actions.getChildAt(i));
                }
            }
            // The action group leaves the page whole, and the hidden actions go with it.
            Home.detach(actions);
            for (int i = 0; i < visibleChildren.size(); ++i) {
                View child = visibleChildren.get(i);
                Home.detach(child);
                LinearLayout.LayoutParams p =
                        new LinearLayout.LayoutParams(-2, Home.d(a, 56));
                if (i > 0) p.leftMargin = Home.d(a, 12);
                row.addView(child, p);
            }
            // Inserted at index 1, just after the page's first child, and only when at least one
            // action is left.
            if (!visibleChildren.isEmpty()) {
                LinearLayout.LayoutParams p =
                        new LinearLayout.LayoutParams(-1, -2);
                p.topMargin = Home.d(a, 10);
                p.bottomMargin = Home.d(a, 4);
                ((LinearLayout) original).addView(row, 1, p);
            }
        } else if (visible == 0) {
            // For a page that is not a LinearLayout, the actions stay where they are unless every
            // one of them was hidden.
            Home.detach(actions);
        }
        // Detached first, because a view can have only one parent before CheckFrame adds it.
        Home.detach(original);
        content.addView(new CheckFrame(a, original),
                new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Resource ids for the labels apply compares against.
     */
    static final int BACK = R.string.back;
    static final int LANGUAGE = R.string.language_app_language;
    static final int RECHECK = R.string.chk_recheck;

    /** Detection sidebar beside the original content. */
    static final class CheckFrame extends ViewGroup {
        final Activity a;
        final View orig;
        final Menu menu;

        CheckFrame(HeadUnitCheckActivity a, View orig) {
            super(a);
            this.a = a;
            this.orig = orig;
            menu = new Menu(a);
            setBackgroundColor(UiAppearance.color(a, 0xFFF1F7FF));
            addView(menu);
            addView(orig);
        }

        /**
         * Example: a width of 1600 px at density 2 is 800 dp, which is under 850, so the sidebar
         * is 82 dp. The original page gets the remaining width and the height minus the top inset,
         * both clamped at 0.
         */
        @Override protected void onMeasure(int ws, int hs) {
            int width = MeasureSpec.getSize(ws);
            int height = MeasureSpec.getSize(hs);
            // Narrower sidebar on screens under 850dp wide.
            int sidebarDp = (width / a.getResources().getDisplayMetrics().density < 850) ? 82 : 102;
            int sidebarWidth = Math.min(width, Home.d(a, sidebarDp));
            menu.measure(MeasureSpec.makeMeasureSpec(sidebarWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            orig.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - sidebarWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - Home.contentTopInset(a)),
                            MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        /**
         * Uses coordinates local to the frame. The sidebar fills the full height at the left, and
         * the page starts at the sidebar's right edge and the top inset.
         */
        @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = menu.getMeasuredWidth();
            menu.layout(0, 0, width, b - t);
            orig.layout(width, Home.contentTopInset(a), r - l, b - t);
        }
    }

    /** Shared navigation sidebar; other pages open in the main activity. */
    static final class Menu extends Home.Sidebar {
        Menu(final HeadUnitCheckActivity a) {
            super(a, "detection", new Home.PageAction() {
                public void open(String page) {
                    // Selecting detection again does nothing, and so does any selection after the
                    // activity is destroyed.
                    if (a.destroyed || "detection".equals(page)) return;
                    QuietPages.open(a, mainIntent(a, page));
                    a.finish();
                }
            });
        }
    }

    /** Intent for a page: the check activity for "detection", else the main
     * activity with the page as extra. */
    static Intent mainIntent(Activity a, String page) {
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target forward instead of
        // stacking a new one. The detection page takes no "page" extra.
        Intent i = new Intent();
        i.setClassName(a, "detection".equals(page)
                ? "com.evvelin.xcertplay.HeadUnitCheckActivity"
                : "com.evvelin.xcertplay.DiPlayActivity");
        if (!"detection".equals(page)) i.putExtra("page", page);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return i;
    }

}
