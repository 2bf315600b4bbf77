/*
 * Restyles the wheel-key page after its own views exist: it removes language switch controls and,
 * in the pick phase, rebuilds the action bar into equal-width buttons with a selection count,
 * gives scroll content a card background and wraps the page in a Frame with a settings sidebar on
 * its left. apply finds views in the existing tree by text, type and position, so each step
 * depends on that layout shape and leaves untouched any part it cannot match.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.carup.car.R;
import com.evvelin.xcertplay.WheelKeysActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class Wheel {
    public static void apply(final WheelKeysActivity activity) {
        Home.colors(activity);
        Brand.apply(activity.findViewById(android.R.id.content));
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // Once wrapped, the root's only child is a Frame, so a second call stops here instead of
        // wrapping again.
        if (root == null || root.getChildCount() != 1 || root.getChildAt(0) instanceof Frame) return;
        View original = root.getChildAt(0);
        hideLanguage(activity, original);
        // Language controls are removed in every phase; the rebuild below happens only in PICK
        // with a LinearLayout panel.
        if (activity.phase != WheelKeysActivity.Phase.PICK) return;
        if (!(original instanceof LinearLayout)) return;
        LinearLayout panel = (LinearLayout) original;
        panel.setPadding(Home.d(activity, 20f), Home.contentTopInset(activity)
            + Home.d(activity, 10f), Home.d(activity, 20f), Home.d(activity, 14f));
        // The first panel child, when it is a TextView, is treated as the title.
        if (panel.getChildCount() > 0 && panel.getChildAt(0) instanceof TextView)
            Home.style((TextView) panel.getChildAt(0), 22f, Home.TEXT, true);

        ArrayList<TextView> backButtons = new ArrayList<TextView>();
        Home.collectExactText(panel, activity.getString(R.string.back), backButtons);
        for (TextView backText : backButtons) {
            if (!(backText.getParent() instanceof ViewGroup)) continue;
            ViewGroup currentBar = (ViewGroup) backText.getParent();
            // Only a bar with exactly three children, the back text last and TextViews first and
            // second, is rebuilt; the loop breaks after the first such bar.
            if (currentBar.getChildCount() != 3 || currentBar.getChildAt(2) != backText
                || !(currentBar.getChildAt(0) instanceof TextView)
                || !(currentBar.getChildAt(1) instanceof TextView)) continue;

            LinearLayout buttons = new LinearLayout(activity);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // The children are copied before the bar is detached so the list does not shift while
            // they are moved into the new row.
            ArrayList<View> successfulLayoutChildren = new ArrayList<View>();
            for (int indexToCopy = 0; indexToCopy < currentBar.getChildCount();
                 indexToCopy++) {
                successfulLayoutChildren.add(currentBar.getChildAt(indexToCopy));
            }
            Home.detach(currentBar);
            for (int index = 0; index < successfulLayoutChildren.size(); index++) {
                View button = successfulLayoutChildren.get(index);
                Home.detach(button);
                // The first child becomes the start button, relabelled with the current count,
                // e.g. "Start learning (5)" when five actions are selected.
                if (index == 0) {
                    TextView start = (TextView) button;
                    String startText = Home.lang(activity,
                        "开始学习（" + activity.selected.size() + " 项）",
                        "Start learning (" + activity.selected.size() + ")");
                    start.setText(startText);
                    start.setContentDescription(startText);
                }
                if (index == 1) {
                    // The second child is replaced by a new styled button that copies its enabled
                    // state and forwards clicks to it through performClick, so its behavior is
                    // reused.
                    final View originalCommon = button;
                    TextView common = Home.text(activity,
                        Home.lang(activity, "恢复常用选择", "Restore common selection")
                        , 17f, Home.TEXT, false);
                    common.setGravity(Gravity.CENTER);
                    common.setPadding(Home.d(activity, 14f), Home.d(activity,
                        4f), Home.d(activity, 14f), Home.d(activity, 4f));
                    common.setBackgroundDrawable(Home.bg(activity, -1, 17));
                    common.setEnabled(originalCommon.isEnabled());
                    common.setFocusable(true);
                    common.setContentDescription(common.getText());
                    common.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View ignored) {
                            // Snapshotting the selection lets the toast tell whether the click
                            // changed it; performClick returns false when no click listener ran,
                            // and then no toast appears.
                            LinkedHashSet<Object> before =
                                new LinkedHashSet<Object>(activity.selected);
                            if (!originalCommon.performClick()) return;
                            boolean restored = !before.equals(activity.selected);
                            int count = activity.selected.size();
                            String message = restored
                                ? Home.lang(activity, "已恢复常用 " + count + " 项",
                                    "Restored " + count + " common actions")
                                : Home.lang(activity, "当前已是常用选择（" + count + " 项）",
                                    "Common selection already active (" + count + ")");
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                    button = common;
                }
                // The back text is still added to the row but hidden, so only the visible buttons
                // share the width.
                if (button == backText) button.setVisibility(View.GONE);
                // Zero width with weight 1 splits the row evenly among the visible buttons, and
                // every button after the first gets a left margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, Home.d(activity, 56f), 1);
                if (index > 0) params.leftMargin = Home.d(activity, 12f);
                buttons.addView(button, params);
            }
            LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            row.topMargin = Home.d(activity, 14f);
            row.bottomMargin = Home.d(activity, 4f);
            // The new row goes at index 1, right under the title, and the help line at index 2
            // below it.
            panel.addView(buttons, 1, row);
            TextView help = Home.text(activity,
                Home.lang(activity, "已选 " + activity.selected.size()
                    + " 项，可点击下方按键调整", "Selected " + activity.selected.size()
                    + " actions. Tap below to adjust."), 13f, Home.MUTED, false);
            help.setPadding(0, Home.d(activity, 6f), 0, Home.d(activity, 6f));
            panel.addView(help, 2, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            break;
        }

        styleCards(activity, panel);
        Home.detach(panel);
        Frame frame = new Frame(activity, panel);
        root.addView(frame, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * A TextView matches by its content description equal to the app-language string or by visible
     * text exactly English or 中文; a match is detached, or hidden when it has no parent, and the
     * search stops there.
     */
    static void hideLanguage(Activity activity, View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence visible = text.getText();
            CharSequence description = text.getContentDescription();
            if (activity.getString(R.string.language_app_language)
                    .contentEquals(description == null ? "" : description)
                    || "English".contentEquals(visible == null ? "" : visible)
                    || "中文".contentEquals(visible == null ? "" : visible)) {
                if (view.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) view.getParent();
                    Home.detach(view);
                    if (parent instanceof LinearLayout) {
                        // Only the parent's new first child has its left margin reset to zero, so
                        // no leftover leading margin offsets the row after the removal.
                        for (int index = 0; index < parent.getChildCount(); index++) {
                            View child = parent.getChildAt(index);
                            ViewGroup.LayoutParams oldLayout = child.getLayoutParams();
                            if (oldLayout instanceof LinearLayout.LayoutParams
                                && index == 0) {
                                LinearLayout.LayoutParams params =
                                    (LinearLayout.LayoutParams) oldLayout;
                                params.leftMargin = 0;
                                child.setLayoutParams(params);
                            }
                        }
                    }
                } else view.setVisibility(View.GONE);
                return;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are copied first because matches are detached during recursion, which would
            // otherwise shift indexes and skip siblings.
            ArrayList<View> children = new ArrayList<View>();
            for (int index = 0; index < group.getChildCount(); index++)
                children.add(group.getChildAt(index));
            for (View child : children) hideLanguage(activity, child);
        }
    }

    static void styleCards(Activity activity, View view) {
        // A ScrollView with one child gives that child the card background and is not descended
        // into, so scroll views nested inside it keep their look.
        if (view instanceof ScrollView) {
            if (((ScrollView) view).getChildCount() == 1) {
                ((ScrollView) view).getChildAt(0).setBackgroundDrawable(
                    Home.bg(activity, -1, 17));
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++)
                styleCards(activity, group.getChildAt(index));
        }
    }

    /**
     * Lays the sidebar and the original panel side by side at full height, the sidebar at the left
     * edge.
     */
    static final class Frame extends ViewGroup {
        final View original;
        final WheelKeysActivity activity;
        final Home.Sidebar menu;

        Frame(final WheelKeysActivity host, View content) {
            super(host);
            activity = host;
            original = content;
            setBackgroundColor(UiAppearance.color(host, 0xfff1f7ff));
            // Sidebar page choices are ignored once the host is finishing or has left PICK;
            // otherwise the main page for that target starts and back() is called on this page.
            menu = new Home.Sidebar(host, "settings", new Home.PageAction() {
                @Override public void open(String page) {
                    if (host.isFinishing() || host.phase !=
                        WheelKeysActivity.Phase.PICK) return;
                    host.startActivity(Detection.mainIntent(host, page));
                    host.back();
                }
            });
            addView(menu);
            addView(original);
        }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            float dp = activity.getResources().getDisplayMetrics().density;
            // The sidebar takes the 82f size on screens narrower than 850 dp and 102f otherwise,
            // never wider than the frame; e.g. 1600 px at density 2 is 800 dp, so 82f is used.
            int menuWidth = Math.min(width, Home.d(activity,
                width / dp < 850f ? 82f : 102f));
            menu.measure(MeasureSpec.makeMeasureSpec(menuWidth,
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
                MeasureSpec.EXACTLY));
            // The panel gets the remaining width, floored at zero, and both children are measured
            // exactly at the frame's height.
            original.measure(MeasureSpec.makeMeasureSpec(Math.max(0,
                width - menuWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override protected void onLayout(boolean changed, int left, int top,
                                         int right, int bottom) {
            int menuWidth = menu.getMeasuredWidth();
            menu.layout(0, 0, menuWidth, bottom - top);
            original.layout(menuWidth, 0, right - left, bottom - top);
        }
    }
}
