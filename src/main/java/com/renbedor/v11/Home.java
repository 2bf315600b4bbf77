/*
 * Rebuilds the activity's main pages at runtime by moving the activity's existing views into new
 * containers, so their listeners keep working while placement and styling change. apply is the
 * entry point. On the home page it gathers the status row, the wireless and wired status views,
 * the tagged action-rail buttons and the extra cards, then installs a Dashboard built from them.
 * On the connection, settings and about pages, applyMainPage wraps the content in a MainPageFrame
 * beside the same Sidebar, after hiding, reordering and restyling settings sections that it finds
 * by exact text and content description. The static palette is shared state: colors has to run
 * before any view is built, because views read BLUE, TEXT, MUTED and BORDER only when they are
 * created. Each lookup returns quietly when the expected view shape is not found.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.carup.car.R;
import com.evvelin.xcertplay.ConnectionStatusRow;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.DiPlayActivityLambda58;
import com.evvelin.xcertplay.HeadUnitCheckActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * v11 home page dashboard and the side navigation frame for the main pages.
 *
 * The original views and their listeners are reused; only their placement and styling change.
 * The language and back controls are hidden on the main pages.
 */
public final class Home {
    /**
     * Palette shared by every builder in this class, starting at the day values; colors overwrites
     * all four, and views already built keep the colour they read when they were made.
     */
    static int BLUE = -15569670;
    static int TEXT = -15325372;
    static int MUTED = -10191713;
    static int BORDER = -1971467;

    /**
     * Must run before views are built; fullscreen is installed only when the context is an
     * Activity, then each palette field gets its night or day value from UiAppearance.isDark.
     */
    static void colors(Context context) {
        if (context instanceof Activity) AppFullscreen.install((Activity) context);
        boolean night = UiAppearance.isDark(context);
        BLUE = night ? -8802817 : -15569670;
        TEXT = night ? -1182721 : -15325372;
        MUTED = night ? -5719856 : -10191713;
        BORDER = night ? -13286309 : -1971467;
    }

    /**
     * Returns a two-entry array, each entry passed through UiAppearance.color, used as the start
     * and end colours of a TL_BR GradientDrawable.
     */
    static int[] panelColors(Context context, int light, int dark) {
        return new int[]{
                UiAppearance.color(context, light),
                UiAppearance.color(context, dark)
        };
    }

    /**
     * Picks zh for any locale whose language code is exactly "zh", whatever its region or script,
     * and en for every other language.
     */
    static String lang(Context context, String zh, String en) {
        return "zh".equals(context.getResources().getConfiguration().locale.getLanguage()) ? zh : en;
    }

    /**
     * True only when both texts are non-null and match the idle strings character for character; a
     * title that matches with a different subtitle returns false.
     */
    static boolean isIdleGuidance(CharSequence title, CharSequence sub, String idleTitle, String idleHint) {
        return title != null && sub != null && idleTitle.contentEquals(title) && idleHint.contentEquals(sub);
    }

    /**
     * Exactly four pages count as main pages; "detection" is not one of them, so the sidebar's
     * detection entry opens a separate activity instead of a page.
     */
    static boolean isMainPage(String page) {
        return "home".equals(page) || "connection".equals(page)
                || "settings".equals(page) || "about".equals(page);
    }

    /**
     * Matches the two language-toggle labels and the given back label by exact text; null text is
     * never hidden.
     */
    static boolean hideMainAction(CharSequence text, String backText) {
        return text != null
                && ("English".contentEquals(text) || "中文".contentEquals(text)
                || backText.contentEquals(text));
    }

    /**
     * Converts dp to pixels rounded half up, for example 27 dp at density 1.5 gives 40.5 + 0.5 =
     * 41 px.
     */
    static int d(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Looks up the platform status_bar_height dimension by name; an id of 0 means it is absent and
     * is treated as 0 px.
     */
    static int contentTopInset(Context context) {
        int id = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        int android = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        // Keep page content below the status bar, and at least 28 dp from the top.
        return Math.max(d(context, 28), android);
    }

    /**
     * addView throws when the child already has a parent, so every move into a new container first
     * removes the view from wherever it currently sits; null and parentless views are left alone.
     */
    static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * The fill goes through UiAppearance.color, but the 1 dp stroke uses the raw BORDER value
     * current at call time.
     */
    static GradientDrawable bg(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(UiAppearance.color(context, color));
        drawable.setCornerRadius(d(context, radius));
        drawable.setStroke(d(context, 1), BORDER);
        return drawable;
    }

    /**
     * Size is in sp; removing the font padding lets text sit tightly inside the fixed-height boxes
     * used below.
     */
    static void style(TextView view, float sizeSp, int color, boolean strong) {
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, strong ? Typeface.BOLD : Typeface.NORMAL);
        view.setIncludeFontPadding(false);
    }

    static TextView text(Context context, String value, float sizeSp, int color, boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        style(view, sizeSp, color, strong);
        return view;
    }

    static LinearLayout col(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Keeps overwriting result while climbing to the root, so it returns the outermost clickable
     * view on the path (possibly the view itself), not the nearest one; it returns null when
     * nothing on the path is clickable.
     */
    static View clickableAncestor(View view) {
        View result = null;
        while (view != null) {
            if (view.isClickable()) result = view;
            if (!(view.getParent() instanceof View)) break;
            view = (View) view.getParent();
        }
        return result;
    }

    /**
     * Loads assets/v11/<name>.png; if the asset cannot be opened the error is logged and an empty
     * ImageView is still returned, so layout proceeds without the image.
     */
    static ImageView icon(Context context, String name) {
        ImageView view = new ImageView(context);
        try {
            InputStream in = context.getAssets().open("v11/" + name + ".png");
            view.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (IOException e) {
            Log.e("V11Home", "Icon unavailable: " + name, e);
        }
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    /**
     * Detaches first, then positions the child absolutely inside the FrameLayout by left and top
     * margins.
     */
    static void add(FrameLayout parent, View child, int width, int height, int left, int top) {
        detach(child);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        parent.addView(child, params);
    }

    /**
     * Depth-first, pre-order search that returns the first view whose tag equals the string; tags
     * that are not equal strings never match.
     */
    static View findTag(View view, String tag) {
        if (tag.equals(view.getTag())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTag(group.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Diagnostics, palette and branding run on every page before the page check, so non-main pages
     * still get them.
     */
    public static void apply(final DiPlayActivity activity) {
        Diagnostics.initialize(activity);
        colors(activity);
        Brand.apply(activity.findViewById(android.R.id.content));
        if (!isMainPage(activity.page)) return;
        if (!"home".equals(activity.page)) {
            applyMainPage(activity);
            return;
        }
        // The home layout needs the status row and both status views; if any is null the current
        // screen stays as it is.
        if (activity.homeRow == null
                || activity.status == null || activity.wiredStatus == null) return;
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // Only a content view with exactly one child is rebuilt; that child is the tree searched
        // for the rail and the cards.
        if (root == null || root.getChildCount() != 1) return;
        View exact = root.getChildAt(0);

        // The outermost clickable ancestor of each status text is the view the matching card
        // forwards its clicks to; the button fields are the fallback when no ancestor is
        // clickable.
        View rawReady = clickableAncestor(activity.status);
        View rawWired = clickableAncestor(activity.wiredStatus);
        View ready = rawReady != null ? rawReady : activity.connectButton;
        View wired = rawWired != null ? rawWired : activity.wiredButton;
        ViewGroup parent = (ViewGroup) activity.homeRow.getParent();
        // The header buttons come from the child tagged "action-rail"; without it the dashboard is
        // not built.
        View rail = findTag(exact, "action-rail");
        if (ready == null || wired == null || parent == null || !(rail instanceof ViewGroup)) {
            Log.e("V11Home", "Original view structure differs; retaining original home");
            return;
        }

        // Both lists are copied before anything moves, because the Dashboard detaches these views
        // and that would shift child indices during a live loop.
        ArrayList<View> buttons = new ArrayList<>();
        ViewGroup railGroup = (ViewGroup) rail;
        for (int i = 0; i < railGroup.getChildCount(); i++) buttons.add(railGroup.getChildAt(i));
        ArrayList<View> extras = new ArrayList<>();
        // Index 0 of the row's parent is skipped; every later child other than the status row
        // becomes an extra card below the status panel.
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child != activity.homeRow) extras.add(child);
        }

        // Building the Dashboard already detaches the reused views, so removeAllViews only drops
        // what was left behind.
        Dashboard dashboard = new Dashboard(activity, ready, wired, buttons, extras);
        root.removeAllViews();
        root.addView(dashboard, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Log.i("V11Home", "Home presentation installed; original callbacks retained");
    }

    /** Re-applies the dashboard styling after the activity has rebound the home status views. */
    public static void afterStatusBind(DiPlayActivity activity) {
        // Acts only while the home content is still exactly one Dashboard; any other tree is left
        // untouched.
        if (!"home".equals(activity.page)) return;
        View content = activity.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup) || ((ViewGroup) content).getChildCount() != 1
                || !(((ViewGroup) content).getChildAt(0) instanceof Dashboard)) return;
        ((Dashboard) ((ViewGroup) content).getChildAt(0)).syncStatus();
    }

    /**
     * Two-child container for the non-home main pages: the sidebar on the left at a fixed width
     * and the page content filling the rest, both at full height.
     */
    static final class MainPageFrame extends ViewGroup {
        final DiPlayActivity activity;
        final View pageContent;
        final Sidebar sidebar;

        MainPageFrame(DiPlayActivity activity, View pageContent, String page) {
            super(activity);
            this.activity = activity;
            this.pageContent = pageContent;
            sidebar = new Sidebar(activity, page);
            setBackgroundColor(UiAppearance.color(activity, -919553));
            addView(sidebar);
            addView(pageContent);
        }

        /**
         * Sidebar width is 82 dp below 850 dp of total width and 102 dp otherwise, capped at the
         * frame width; for example 1280 px at density 1.5 is about 853 dp, giving 153 px for the
         * sidebar and 1127 px for the content.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int width = MeasureSpec.getSize(wSpec);
            int height = MeasureSpec.getSize(hSpec);
            float density = getResources().getDisplayMetrics().density;
            int nav = Math.min(width,
                    d(activity, width / density < 850 ? 82 : 102));
            sidebar.measure(MeasureSpec.makeMeasureSpec(nav, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            pageContent.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - nav), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        /**
         * Children are placed in the frame's own coordinates, so only the width and height of the
         * given bounds are used.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int nav = sidebar.getMeasuredWidth();
            sidebar.layout(0, 0, nav, bottom - top);
            pageContent.layout(nav, 0, right - left, bottom - top);
        }
    }

    /** Side navigation between the main pages, with the running diagnostics indicator. */
    static class Sidebar extends FrameLayout {
        /**
         * The scrolling column of page items; its bottom margin grows while the diagnostics
         * indicator is shown, so the two do not overlap.
         */
        final ScrollView navigation;

        final LinearLayout items;
        final Activity activity;
        final TextView diagnosticStatus;
        /**
         * The handler runs on the main looper, and updateStatus posts itself again every second,
         * so the indicator ticks for as long as the view stays attached.
         */
        final Handler statusHandler = new Handler(Looper.getMainLooper());
        final Runnable updateStatus = new Runnable() {
            @Override public void run() {
                refreshDiagnosticStatus();
                statusHandler.postDelayed(this, 1000L);
            }
        };

        /**
         * Default routing: "detection" launches HeadUnitCheckActivity through QuietPages, and any
         * other page calls owner.go only when it differs from the current page, so tapping the
         * active item does nothing.
         */
        Sidebar(final DiPlayActivity owner, String current) {
            this(owner, current, new PageAction() {
                @Override public void open(String page) {
                    if ("detection".equals(page)) {
                        QuietPages.open(
                                owner, new Intent(owner, HeadUnitCheckActivity.class));
                    } else if (!page.equals(owner.page)) {
                        owner.go(page);
                    }
                }
            });
        }

        /**
         * General constructor: the PageAction decides what each tap does, so screens other than
         * DiPlayActivity can reuse the sidebar.
         */
        Sidebar(final Activity owner, String current, final PageAction action) {
            super(owner);
            activity = owner;
            setBackgroundColor(UiAppearance.color(owner, -919553));
            navigation = new ScrollView(owner);
            navigation.setFillViewport(true);
            navigation.setVerticalScrollBarEnabled(false);
            addView(navigation, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            items = col(owner);
            items.setGravity(Gravity.CENTER_HORIZONTAL);
            // The 100 dp top padding is reduced to 60 dp by onSizeChanged on short screens.
            items.setPadding(d(owner, 10), d(owner, 100), d(owner, 10), d(owner, 16));
            navigation.addView(items, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            diagnosticStatus = text(owner, "", 12f, BLUE, true);
            diagnosticStatus.setTag("carup-diagnostic-sidebar-status");
            diagnosticStatus.setGravity(Gravity.CENTER);
            diagnosticStatus.setPadding(d(owner, 3), d(owner, 6), d(owner, 3), d(owner, 6));
            diagnosticStatus.setBackgroundDrawable(bg(owner, -1576705, 12));
            diagnosticStatus.setClickable(true);
            diagnosticStatus.setFocusable(true);
            // Starts hidden; refreshDiagnosticStatus shows it only while a diagnostics session is
            // active, and a tap opens diagnostics.
            diagnosticStatus.setVisibility(GONE);
            diagnosticStatus.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View unused) {
                    Diagnostics.show(owner);
                }
            });
            // The indicator is 64 dp tall with an 8 dp bottom margin, which is why the navigation
            // column reserves 80 dp below itself while the indicator is visible.
            LayoutParams diagnosticParams = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, d(owner, 64), Gravity.BOTTOM);
            diagnosticParams.leftMargin = d(owner, 8);
            diagnosticParams.rightMargin = d(owner, 8);
            diagnosticParams.bottomMargin = d(owner, 8);
            addView(diagnosticStatus, diagnosticParams);

            // titles, icons and pages are parallel arrays matched by index and must keep the same
            // length, since the loop runs over pages.length.
            String[] titles = {lang(owner, "首页", "Home"), lang(owner, "检测", "Detection"), owner.getString(R.string.settings), owner.getString(R.string.about)};
            String[] icons = {"home", "diagnostic", "settings", "about"};
            String[] pages = {"home", "detection", "settings", "about"};
            for (int i = 0; i < pages.length; i++) {
                final String page = pages[i];
                // An item is active only on an exact page match; a frame built for "connection"
                // matches none of these four, so no item is highlighted there.
                boolean active = page.equals(current);
                LinearLayout item = col(owner);
                item.setGravity(Gravity.CENTER);
                item.setSelected(active);
                item.setContentDescription(titles[i]);
                // Only the active item gets the white rounded background; its icon tint and bold
                // label use BLUE, while inactive ones use MUTED.
                if (active) item.setBackgroundDrawable(bg(owner, 0xffffffff, 15));
                item.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) { action.open(page); }
                });
                ImageView image = icon(owner, icons[i]);
                image.setColorFilter(active ? BLUE : MUTED, PorterDuff.Mode.SRC_IN);
                item.addView(image, new LinearLayout.LayoutParams(
                        d(owner, 27), d(owner, 27)));
                TextView label = text(owner, titles[i], 14f, active ? BLUE : MUTED, active);
                label.setGravity(Gravity.CENTER);
                item.addView(label, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, d(owner, 29)));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, d(owner, 78));
                params.bottomMargin = d(owner, 18);
                items.addView(item, params);
            }
        }

        /**
         * Reads Diagnostics.active on each tick; the visibility and layout params are touched only
         * when visibility actually changes, so the layout is not requested again every second.
         */
        void refreshDiagnosticStatus() {
            Diagnostics.Session session = Diagnostics.active;
            boolean visible = session != null;
            int newVisibility = visible ? VISIBLE : GONE;
            if (diagnosticStatus.getVisibility() != newVisibility) {
                diagnosticStatus.setVisibility(newVisibility);
                FrameLayout.LayoutParams navigationParams =
                        (FrameLayout.LayoutParams) navigation.getLayoutParams();
                navigationParams.bottomMargin = visible ? d(activity, 80) : 0;
                navigation.setLayoutParams(navigationParams);
            }
            if (session != null) {
                // Elapsed seconds are clamped at zero; for example 125 s shows "02:05", and
                // minutes are not wrapped, so 3700 s shows "61:40".
                long seconds = Math.max(0L,
                        (SystemClock.elapsedRealtime() - session.start) / 1000L);
                String elapsed = String.format(Locale.US, "%02d:%02d",
                        seconds / 60L, seconds % 60L);
                diagnosticStatus.setText(
                        lang(activity, "诊断中", "Recording") + "\n" + elapsed);
                diagnosticStatus.setContentDescription(
                        lang(activity, "诊断中，已记录 ", "Recording, elapsed ")
                                + elapsed + lang(activity,
                                "，点击返回诊断", ", open diagnostics"));
            }
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Removing the callback before posting keeps a re-attach from starting a second
            // one-second loop.
            statusHandler.removeCallbacks(updateStatus);
            statusHandler.post(updateStatus);
        }

        @Override protected void onDetachedFromWindow() {
            // Stopping the loop on detach keeps the handler from updating a view that is no longer
            // shown.
            statusHandler.removeCallbacks(updateStatus);
            super.onDetachedFromWindow();
        }

        @Override protected void onSizeChanged(int width, int height, int oldW, int oldH) {
            super.onSizeChanged(width, height, oldW, oldH);
            float density = getResources().getDisplayMetrics().density;
            // A height under 540 dp counts as compact and moves the first item up from 100 dp to
            // 60 dp.
            boolean compact = height / density < 540;
            items.setPadding(d(activity, 10), d(activity, compact ? 60 : 100),
                    d(activity, 10), d(activity, 16));
        }
    }

    /**
     * Home layout: the sidebar on the left and a column on the right holding a fixed header and a
     * scrolling body with the status panel, two connection cards and the extra cards; measure and
     * layout decide between a side-by-side and a stacked arrangement.
     */
    static final class Dashboard extends ViewGroup {
        final DiPlayActivity activity;
        final Sidebar nav;
        final LinearLayout main;
        final FrameLayout header;
        final ScrollView scroll;
        final LinearLayout body;
        final FrameLayout top, status;
        final LinearLayout right, extra;
        final FrameLayout wireless, wired;
        final ArrayList<View> buttons;
        /**
         * The activity's row and status views captured at construction; syncStatus compares
         * against them and restyles these instances.
         */
        final ConnectionStatusRow boundRow;
        final TextView boundStatus, boundWiredStatus, boundConnectButton, boundWiredButton;
        /**
         * Weak-keyed set, so row buttons the activity drops can still be garbage collected; it
         * records which ones have already been restyled.
         */
        final Set<View> styledButtons = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
        /**
         * Starts empty so the first syncStatus always builds the status background; narrow is
         * written in onMeasure and read in onLayout.
         */
        String shownTone = "";
        boolean narrow;

        Dashboard(DiPlayActivity owner, View ready, View cable, ArrayList<View> headerButtons, ArrayList<View> extraCards) {
            super(owner);
            activity = owner;
            boundRow = owner.homeRow;
            boundStatus = owner.status;
            boundWiredStatus = owner.wiredStatus;
            boundConnectButton = owner.connectButton;
            boundWiredButton = owner.wiredButton;
            buttons = headerButtons;
            setBackgroundColor(UiAppearance.color(owner, -722691));

            nav = new Sidebar(owner, "home");
            addView(nav);

            // main holds the 104 dp header and then a weighted ScrollView that takes the remaining
            // height.
            main = col(owner);
            addView(main);

            header = new FrameLayout(owner);
            header.setBackgroundColor(UiAppearance.color(owner, -459777));
            main.addView(header, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, d(owner, 104)));

            // The logo, title and subtitle are the header's children 0, 1 and 2; onLayout reads
            // the title and subtitle by those indices, so these three must be added first and in
            // this order.
            ImageView logo = new ImageView(owner);
            logo.setImageDrawable(owner.getApplicationInfo().loadIcon(owner.getPackageManager()));
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            add(header, logo, d(owner, 53), d(owner, 53), d(owner, 26), d(owner, 21));
            add(header, text(owner, owner.getApplicationInfo()
                            .loadLabel(owner.getPackageManager())
                            .toString(),
                    27f, TEXT, true),
                    d(owner, 360), d(owner, 36), d(owner, 95), d(owner, 20));
            add(header, text(owner, lang(owner, "让 iPhone 与您的安卓车机轻松互联",
                    "Connect your iPhone to your head unit"),
                    12.5f, MUTED, false),
                    d(owner, 370), d(owner, 22), d(owner, 96), d(owner, 59));
            // Each rail button moves into the header with a 77 x 66 dp placeholder size, and
            // onLayout sets its real position; only TextViews are restyled.
            for (View button : buttons) {
                detach(button);
                boolean isText = button instanceof TextView;
                if (isText) {
                    TextView field = (TextView) button;
                    style(field, 12f, TEXT, false);
                    field.setGravity(Gravity.CENTER);
                    field.setPadding(d(owner, 3), 0, d(owner, 3), 0);
                    field.setMinHeight(d(owner, 44));
                    field.setBackgroundDrawable(bg(owner, 0xffffffff, 14));
                }
                header.addView(button, new FrameLayout.LayoutParams(
                        d(owner, 77), d(owner, 66)));
                // A button labelled with the settings string, a language toggle or the back label
                // is hidden; the sidebar already reaches settings.
                if (isText && (owner.getString(R.string.settings)
                        .contentEquals(((TextView) button).getText())
                        || hideMainAction(((TextView) button).getText(),
                        owner.getString(R.string.back)))) {
                    button.setVisibility(View.GONE);
                }
            }
            // The auto-return label is optional and, when present, sits under the subtitle at 82
            // dp from the header top.
            if (owner.autoReturnLabel != null) {
                detach(owner.autoReturnLabel);
                style(owner.autoReturnLabel, 12f, MUTED, false);
                add(header, owner.autoReturnLabel,
                        d(owner, 350), d(owner, 20), d(owner, 95), d(owner, 82));
            }

            scroll = new ScrollView(owner);
            scroll.setFillViewport(true);
            main.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            body = col(owner);
            body.setPadding(d(owner, 17), d(owner, 21), d(owner, 27), d(owner, 19));
            // The body wraps its content inside the ScrollView, so tall extra cards scroll while
            // the header stays fixed.
            scroll.addView(body, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            top = new FrameLayout(owner);
            // 318 dp is only the starting height; onLayout resizes this container from the status
            // row height and the narrow flag.
            body.addView(top, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, d(owner, 318)));

            status = new FrameLayout(owner);
            // The status panel starts with the non-OK gradient, and syncStatus swaps the gradient
            // when the row's tone changes.
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    panelColors(owner, -1575937, -787969));
            gradient.setCornerRadius(d(owner, 20));
            status.setBackgroundDrawable(gradient);
            top.addView(status);
            add(status, text(owner, lang(owner, "当前连接状态", "Connection status"),
                    13f, MUTED, false),
                    d(owner, 300), d(owner, 25), d(owner, 26), d(owner, 18));
            // The illustration band is 150 dp tall, 48 dp below the panel top, under the
            // "Connection status" caption.
            add(status, new Illustration(owner), ViewGroup.LayoutParams.MATCH_PARENT,
                    d(owner, 150), 0, d(owner, 48));

            // The activity's status row is restyled, given a transparent background and pinned to
            // the bottom of the status panel, where it keeps its own listeners.
            style(owner.homeRow.title, 23f, TEXT, true);
            style(owner.homeRow.sub, 12f, MUTED, false);
            detach(owner.homeRow);
            owner.homeRow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            owner.homeRow.setPadding(d(owner, 20), d(owner, 4), d(owner, 20), d(owner, 8));
            FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            status.addView(owner.homeRow, rowParams);

            // The right column holds two 147 dp cards with a 14 dp gap, 308 dp in total, which
            // matches the height onLayout gives it.
            right = col(owner);
            top.addView(right);
            // The wireless card forwards taps to ready and the wired card to cable, the clickable
            // views found in apply.
            wireless = card(owner, owner.getString(R.string.tile_wireless_title), "wifi", ready, owner.status, owner.connectButton);
            wired = card(owner, owner.getString(R.string.tile_wired_title), "usb", cable, owner.wiredStatus, owner.wiredButton);
            right.addView(wireless, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, d(owner, 147)));
            LinearLayout.LayoutParams wiredParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, d(owner, 147));
            wiredParams.topMargin = d(owner, 14);
            right.addView(wired, wiredParams);

            extra = col(owner);
            for (View view : extraCards) {
                detach(view);
                // Extra cards that are ScrollViews get a fixed 320 dp height inside the outer
                // scroll instead of wrapping their content; other views wrap.
                int height = view instanceof ScrollView ? d(owner, 320) : ViewGroup.LayoutParams.WRAP_CONTENT;
                extra.addView(view, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
            body.addView(extra, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Runs once here, so the tone colours and row-button rules apply before the first
            // frame.
            syncStatus();
        }

        /** Re-applies colours and visibility that the activity's status binding may have changed. */
        void syncStatus() {
            // Returns when the activity has left the home page or swapped in a different status
            // row, since the captured views would then be stale.
            if (!"home".equals(activity.page)
                    || activity.homeRow != boundRow) return;
            // Hides the subtitle only when both texts exactly match the idle title and hint; any
            // other guidance keeps it visible.
            if (isIdleGuidance(activity.homeRow.title.getText(),
                    activity.homeRow.sub.getText(),
                    activity.getString(R.string.row_idle_title),
                    activity.getString(R.string.row_idle_hint))
                    && activity.homeRow.sub.getVisibility() != View.GONE) {
                // The idle hint is not shown on the dashboard.
                activity.homeRow.sub.setVisibility(View.GONE);
            }
            // The tone's enum name picks the colours: "BAD" gets a distinct title colour, "OK"
            // gets the second gradient pair, and every other tone gets the default pair with the
            // TEXT title.
            String tone = activity.homeRow.icon.getTone().name();
            int titleColor = "BAD".equals(tone) ? -1092765 : TEXT;
            // Each setter below is guarded by a comparison, so repeated calls after every status
            // bind do not invalidate views that already look right.
            if (activity.homeRow.title.getCurrentTextColor() != titleColor)
                activity.homeRow.title.setTextColor(titleColor);
            // The gradient is rebuilt only when the tone name differs from the last one applied.
            if (!shownTone.equals(tone)) {
                shownTone = tone;
                int[] colors = "OK".equals(tone)
                        ? panelColors(activity, -1836817, -852745)
                        : panelColors(activity, -1575937, -787969);
                GradientDrawable background = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR, colors);
                background.setCornerRadius(d(activity, 20));
                status.setBackgroundDrawable(background);
            }
            if (activity.homeRow.sub.getCurrentTextColor() != MUTED)
                activity.homeRow.sub.setTextColor(MUTED);
            if (boundStatus.getCurrentTextColor() != MUTED)
                style(boundStatus, 12f, MUTED, false);
            if (boundWiredStatus.getCurrentTextColor() != MUTED)
                style(boundWiredStatus, 12f, MUTED, false);
            if (boundConnectButton.getCurrentTextColor() != BLUE)
                style(boundConnectButton, 13f, BLUE, true);
            if (boundWiredButton.getCurrentTextColor() != BLUE)
                style(boundWiredButton, 13f, BLUE, true);
            // The activity's binding may set backgrounds on the two card buttons again; they are
            // cleared so the text sits plainly on the card.
            if (boundConnectButton.getBackground() != null) boundConnectButton.setBackgroundDrawable(null);
            if (boundWiredButton.getBackground() != null) boundWiredButton.setBackgroundDrawable(null);
            // Counts row buttons still visible after the all-steps button is hidden; for example,
            // a row holding that button and one other ends with one visible button and stays
            // shown.
            int visibleButtons = 0;
            for (int i = 0; i < activity.homeRow.buttons.getChildCount(); i++) {
                View child = activity.homeRow.buttons.getChildAt(i);
                boolean originalText = child instanceof TextView
                        && activity.getString(R.string.row_all_steps)
                        .contentEquals(((TextView) child).getText());
                if (originalText && child.getVisibility() != View.GONE)
                    child.setVisibility(View.GONE);
                if (child.getVisibility() != View.GONE) ++visibleButtons;
                // Style each row button once; new buttons are styled when they appear.
                if (child instanceof TextView && !styledButtons.contains(child)) {
                    style((TextView) child, 14f, BLUE, true);
                    child.setBackgroundDrawable(bg(activity, 0xffffffff, 12));
                    styledButtons.add(child);
                }
            }
            // With no visible buttons the whole button strip is hidden, so it reserves no empty
            // space under the status text.
            int desiredRowVisibility = visibleButtons == 0 ? View.GONE : View.VISIBLE;
            if (activity.homeRow.buttons.getVisibility() != desiredRowVisibility)
                activity.homeRow.buttons.setVisibility(desiredRowVisibility);
        }

        /**
         * Builds a white card that moves the given status text and button into fixed slots; the
         * card's own click is forwarded to action only while that view is enabled.
         */
        FrameLayout card(DiPlayActivity owner, String title, String iconName,
                         final View action, final TextView sub, final TextView button) {
            FrameLayout card = new FrameLayout(owner);
            card.setBackgroundDrawable(bg(owner, 0xffffffff, 17));
            card.setContentDescription(title);
            card.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View unused) {
                    if (action.isEnabled()) action.performClick();
                }
            });
            // The USB card draws its icon with UsbBadge; every other name loads an asset through
            // icon.
            View image = "usb".equals(iconName)
                    ? new UsbBadge(owner)
                    : icon(owner, iconName);
            add(card, image, d(owner, 55), d(owner, 55), d(owner, 21), d(owner, 35));
            add(card, text(owner, title, 20f, TEXT, true),
                    d(owner, 245), d(owner, 32), d(owner, 94), d(owner, 24));
            detach(sub);
            style(sub, 12f, MUTED, false);
            sub.setMaxLines(3);
            // The status text fills from 94 dp to the card's right edge at 48 dp tall, with at
            // most three lines.
            add(card, sub,
                    ViewGroup.LayoutParams.MATCH_PARENT, d(owner, 48), d(owner, 94), d(owner, 61));
            detach(button);
            style(button, 13f, BLUE, true);
            button.setBackgroundDrawable(null);
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            button.setPadding(0, 0, 0, 0);
            button.setMinHeight(0);
            // The button slot runs from 109 dp to 140 dp, inside the 147 dp card height.
            add(card, button,
                    ViewGroup.LayoutParams.MATCH_PARENT, d(owner, 31), d(owner, 94), d(owner, 109));
            return card;
        }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            int width = MeasureSpec.getSize(wSpec);
            int height = MeasureSpec.getSize(hSpec);
            float density = getResources().getDisplayMetrics().density;
            // Same sidebar width rule as MainPageFrame; narrow means under 640 dp remains for the
            // column, for example 720 px at density 1 leaves 638 px and is narrow, while 1024 px
            // leaves 942 px and is not.
            int navWidth = d(activity, width / density < 850 ? 82 : 102);
            narrow = width - navWidth < d(activity, 640);
            nav.measure(MeasureSpec.makeMeasureSpec(navWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // The column is shortened and later offset by contentTopInset, so the header begins
            // below the status bar.
            main.measure(MeasureSpec.makeMeasureSpec(width - navWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - contentTopInset(activity)),
                            MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int navWidth = nav.getMeasuredWidth();
            nav.layout(0, 0, navWidth, bottom - top);
            main.layout(navWidth, contentTopInset(activity), right - left, bottom - top);

            // Right-align the visible header buttons against the header's right padding.
            int headerWidth = header.getWidth();
            int gap = d(activity, 8);
            int button = d(activity, 77);
            int collapsedRight = headerWidth - d(activity, 31);
            int x = collapsedRight - visibleHeaderButtons() * (button + gap) + gap;
            for (View child : buttons) {
                if (child.getVisibility() == View.GONE) continue;
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) child.getLayoutParams();
                params.leftMargin = x;
                params.topMargin = d(activity, 20);
                params.width = button;
                params.height = d(activity, 66);
                // New params are set only when the button is not already at its target position,
                // so repeated layout passes do not keep requesting layout.
                boolean moved = child.getLeft() != x
                        || child.getTop() != d(activity, 20);
                if (moved) child.setLayoutParams(params);
                x += button + gap;
            }
            View title = header.getChildAt(1);
            View subtitle = header.getChildAt(2);
            // After the loop x is past the last button, so subtracting the buttons again gives the
            // first button's left edge; the title width is that edge minus 100 dp, floored at 100
            // dp, which gives 607 px in the example above.
            int titleWidth = Math.max(d(activity, 100),
                    x - visibleHeaderButtons() * (button + gap)
                            - d(activity, 100));
            if (title.getLayoutParams().width != titleWidth) {
                title.getLayoutParams().width = titleWidth;
                title.requestLayout();
            }
            if (subtitle.getLayoutParams().width != titleWidth) {
                subtitle.getLayoutParams().width = titleWidth;
                subtitle.requestLayout();
            }
            ((TextView) title).setTextSize(headerWidth < d(activity, 800) ? 20f : 27f);
            if (((TextView) subtitle).getMaxLines() != 2) ((TextView) subtitle).setMaxLines(2);

            int width = this.top.getWidth();
            // Side by side, the status panel takes 55% of the width after a 20 dp gap; for example
            // 1000 px at density 1 gives 539 px for the panel and 441 px for the cards.
            int heroWidth = (int) ((width - d(activity, 20)) * 0.55f);
            int listWidth = width - heroWidth - d(activity, 20);
            // Panel height is 318 dp or the row height plus 204 dp, whichever is larger, leaving
            // room for the caption and illustration above the row.
            int companion = Math.max(d(activity, 318),
                    boundRow.getMeasuredHeight() + d(activity, 204));
            int statusWidth = heroWidth;
            int height = companion;
            if (narrow) {
                // Stack the status panel above the connection cards at full width.
                statusWidth = width;
                listWidth = width;
                // Stacked, the container adds 330 dp: the 308 dp card column, a 12 dp gap and 10
                // dp spare.
                height = companion + d(activity, 330);
            }
            LinearLayout.LayoutParams topParams =
                    (LinearLayout.LayoutParams) this.top.getLayoutParams();
            if (topParams.height != height) {
                topParams.height = height;
                this.top.setLayoutParams(topParams);
            }
            place(status, statusWidth, companion, 0, 0);
            // The card column sits to the right of the panel, or below it at companion + 12 dp
            // when narrow.
            place(this.right, listWidth, d(activity, 308), narrow ? 0 : heroWidth + d(activity, 20),
                    narrow ? companion + d(activity, 12) : 0);
        }

        /**
         * Counts header buttons not marked GONE; hidden buttons take no slot in the right-aligned
         * run.
         */
        int visibleHeaderButtons() {
            int count = 0;
            for (View child : buttons) {
                if (child.getVisibility() != View.GONE) count++;
            }
            return count;
        }

        /**
         * Writes params only when a value differs, so calling this from onLayout does not set off
         * endless layout requests.
         */
        void place(View view, int viewWidth, int viewHeight, int left, int top) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            if (params.width != viewWidth || params.height != viewHeight
                    || params.leftMargin != left || params.topMargin != top) {
                params.width = viewWidth;
                params.height = viewHeight;
                params.leftMargin = left;
                params.topMargin = top;
                view.setLayoutParams(params);
            }
        }
    }

    /**
     * Decorative drawing in a 293 x 98 unit coordinate space, scaled to fit and centred; a single
     * Paint is reused, so every helper sets style and colour before drawing.
     */
    static final class Illustration extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Illustration(Context context) {
            super(context);
            setContentDescription("车机屏幕、麦克风与 iPhone 示意图");
        }

        /**
         * The fill goes through UiAppearance.color and the stroke uses the raw colour; a stroke
         * width of 0 draws no outline.
         */
        void roundRect(Canvas canvas, float x, float y, float width, float height,
                       float radius, int fill, int stroke, float strokeWidth) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(UiAppearance.color(getContext(), fill));
            canvas.drawRoundRect(new RectF(x, y, x + width, y + height), radius, radius, paint);
            if (strokeWidth > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(stroke);
                canvas.drawRoundRect(new RectF(x, y, x + width, y + height), radius, radius, paint);
            }
        }

        void line(Canvas canvas, float sx, float sy, float ex, float ey, int color, float width) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(width);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawLine(sx, sy, ex, ey, paint);
        }

        void circle(Canvas canvas, float cx, float cy, float radius, int color) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(cx, cy, radius, paint);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float baseWidth = 293f;
            float baseHeight = 98f;
            // Scale as if fitting a 360 x 140 box, then center the 293 x 98 drawing.
            float scale = Math.min(getWidth() / 360f, getHeight() / 140f);
            canvas.save();
            canvas.translate((getWidth() - baseWidth * scale) / 2f,
                    (getHeight() - baseHeight * scale) / 2f);
            canvas.scale(scale, scale);
            // The left block spans units 0 to 164, with an inner rectangle, three small dots at
            // the left edge and a short line near the bottom.
            roundRect(canvas, 0f, 0f, 164f, 98f, 12f, -656641, BLUE, 2.8f);
            roundRect(canvas, 11f, 10f, 142f, 77f, 6f, 0xffffffff, -8210957, 1.7f);
            circle(canvas, 7f, 19f, 1.8f, BLUE);
            circle(canvas, 7f, 34f, 1.8f, -7230254);
            circle(canvas, 7f, 49f, 1.8f, -7230254);
            line(canvas, 42f, 86f, 125f, 86f, -4269834, 1.4f);
            // A rounded outline, a lower arc, two side ticks, a stem and a base are drawn in BLUE
            // at units 70 to 96.
            roundRect(canvas, 75f, 27f, 16f, 22f, 8f, 0, BLUE, 2.5f);
            paint.setColor(BLUE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.7f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawArc(new RectF(70f, 35f, 96f, 61f),
                    0f, 180f, false, paint);
            line(canvas, 70f, 43f, 70f, 48f, BLUE, 2.7f);
            line(canvas, 96f, 43f, 96f, 48f, BLUE, 2.7f);
            line(canvas, 83f, 61f, 83f, 71f, BLUE, 2.7f);
            line(canvas, 73f, 71f, 93f, 71f, BLUE, 2.7f);
            // Five dots at x 180, 192, 204, 216 and 228 sit between the left block and the right
            // shape.
            for (int x = 180; x <= 228; x += 12) circle(canvas, x, 48f, 3.1f, BLUE);
            // The right shape spans units 245 to 293, with two short bars and two concentric
            // circles centred at 269, 46.
            roundRect(canvas, 245f, 0f, 48f, 98f, 9f, 0xffffffff, BLUE, 2.4f);
            roundRect(canvas, 261f, 6f, 16f, 2.8f, 1.4f, BLUE, 0, 0);
            roundRect(canvas, 262f, 87f, 14f, 2f, 1f, BLUE, 0, 0);
            circle(canvas, 269f, 46f, 9f, -1510145);
            circle(canvas, 269f, 46f, 3f, BLUE);
            canvas.restore();
        }
    }

    /**
     * Draws a 24 x 24 dp symbol centred in the view and scaled by screen density, first with
     * strokes and then with filled shapes, all in BLUE.
     */
    static final class UsbBadge extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        UsbBadge(Context context) {
            super(context);
            setContentDescription("USB");
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float scale = getResources().getDisplayMetrics().density;
            canvas.save();
            canvas.translate((getWidth() - 24f * scale) / 2f,
                    (getHeight() - 24f * scale) / 2f);
            canvas.scale(scale, scale);
            paint.setColor(BLUE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // A vertical stem and two branch paths are stroked with round caps and joins.
            canvas.drawLine(12f, 19f, 12f, 5f, paint);

            Path routes = new Path();
            routes.moveTo(12f, 15f);
            routes.lineTo(6f, 12f);
            routes.lineTo(6f, 8f);
            routes.moveTo(12f, 11f);
            routes.lineTo(18f, 9f);
            routes.lineTo(18f, 6f);
            canvas.drawPath(routes, paint);

            // The Paint switches to FILL for the arrowhead triangle, the circle and square ends
            // and the bottom dot.
            paint.setStyle(Paint.Style.FILL);
            Path upstream = new Path();
            upstream.moveTo(12f, 2f);
            upstream.lineTo(8.7f, 6f);
            upstream.lineTo(15.3f, 6f);
            upstream.close();
            canvas.drawPath(upstream, paint);
            canvas.drawCircle(6f, 6.5f, 1.9f, paint);
            canvas.drawRect(16f, 2.5f, 20f, 6.5f, paint);
            canvas.drawCircle(12f, 20.5f, 2.3f, paint);
            canvas.restore();
        }
    }

    /** Wraps the non-home main pages in a frame with the side navigation. */
    static void applyMainPage(final DiPlayActivity activity) {
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        if (root == null || root.getChildCount() != 1) return;
        View exact = root.getChildAt(0);
        // Once the content is a MainPageFrame the call returns, so repeated apply calls never wrap
        // a page twice.
        if (exact instanceof MainPageFrame) return;

        // The about page drops the activity's content entirely and shows the view from
        // About.create inside the frame.
        if ("about".equals(activity.page)) {
            root.removeAllViews();
            root.addView(new MainPageFrame(activity,
                    About.create(activity), "about"),
                    new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return;
        }

        // When hideSettingsSections clicked through to another section, that click has already
        // changed the page, so this pass stops.
        if ("settings".equals(activity.page)
                && hideSettingsSections(activity, exact)) {
            // Another section was opened instead; leave this page untouched.
            return;
        }

        // The settings adjustments run in this order against the content tree: reordering,
        // appearance, icons, moving the music buffer, then the video, connection and diagnostics
        // entries.
        if ("settings".equals(activity.page)) {
            arrangeSettings(activity, exact);
            AppearancePage.apply(activity, exact);
            styleSettingsIcons(activity, exact);
            moveMusicBuffer(activity, exact);
            AutoVideo.settingsPage(activity, exact);
            ConnectionSettings.apply(activity, exact);
            Diagnostics.addSettingsEntry(activity, exact);
        }
        if ("connection".equals(activity.page)) compactDetectionCard(activity, exact);

        // On any main page the rail's language and back buttons are hidden, and the rest are
        // counted.
        View rail = findTag(exact, "action-rail");
        if (rail instanceof ViewGroup) {
            ViewGroup actions = (ViewGroup) rail;
            int visible = 0;
            for (int i = 0; i < actions.getChildCount(); i++) {
                View child = actions.getChildAt(i);
                if (child instanceof TextView && hideMainAction(
                        ((TextView) child).getText(),
                        activity.getString(R.string.back))) {
                    child.setVisibility(View.GONE);
                }
                if (child.getVisibility() != View.GONE) ++visible;
            }
            // Do not reserve a vertical column for an all-empty rail.
            if (visible == 0 && actions.getParent() instanceof ViewGroup) {
                ViewGroup grid = (ViewGroup) actions.getParent();
                int index = grid.indexOfChild(actions);
                View spacer = index > 0 ? grid.getChildAt(index - 1) : null;
                detach(actions);
                if (spacer != null && spacer.getClass() == View.class
                        && spacer.getLayoutParams().width == d(activity, 16)
                        && spacer.getLayoutParams().height == 1) {
                    detach(spacer);
                }
            }
        }

        // The content moves into the frame, which then becomes the root's only child.
        detach(exact);
        root.addView(new MainPageFrame(activity, exact, activity.page),
                new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Collapses the weighted spacer in front of the clickable head unit check entry. */
    static void compactDetectionCard(DiPlayActivity activity, View root) {
        // Every exact match of the head unit check label is checked, but only clickable ones
        // inside a LinearLayout with a preceding sibling qualify.
        ArrayList<TextView> reports = new ArrayList<>();
        collectExactText(root, activity.getString(R.string.head_unit_check), reports);
        for (TextView report : reports) {
            if (!report.isClickable() || !(report.getParent() instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) report.getParent();
            int index = row.indexOfChild(report);
            if (index <= 0) continue;
            View gap = row.getChildAt(index - 1);
            if (gap.getClass() != View.class
                    || !(gap.getLayoutParams() instanceof LinearLayout.LayoutParams)) continue;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gap.getLayoutParams();
            // Only a plain 1 x 0 View with positive weight is collapsed; its weight is set to 0
            // and it is hidden, so the entry is no longer pushed along the row.
            if (params.height == 0 && params.width == 1 && params.weight > 0) {
                params.weight = 0;
                gap.setLayoutParams(params);
                gap.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pre-order walk appending every TextView whose text equals the string exactly, nested matches
     * included, in tree order.
     */
    static void collectExactText(View view, String text, ArrayList<TextView> out) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            out.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectExactText(group.getChildAt(i), text, out);
            }
        }
    }

    /**
     * Exact match against any of the hidden titles; a null title never matches.
     */
    static boolean hiddenSettingsTitle(CharSequence title, String[] hidden) {
        if (title == null) return false;
        for (String value : hidden) {
            if (value.contentEquals(title)) return true;
        }
        return false;
    }

    /**
     * Hides the About, online update and help entries and their section cards. When both
     * an entry and a card were hidden, the first remaining clickable entry is clicked and
     * the result of that click is returned.
     */
    static boolean hideSettingsSections(DiPlayActivity activity, View root) {
        // The three titles are compared exactly against visible text, so they must match the
        // strings the settings page uses.
        String[] hidden = {
                activity.getString(R.string.about),
                activity.getString(R.string.online_update_title),
                activity.getString(R.string.settings_help_title)
        };
        ArrayList<TextView> labels = new ArrayList<>();
        for (String title : hidden) collectExactText(root, title, labels);

        boolean foundSingleClickHeader = false;
        boolean foundMultiClickGroup = false;
        View firstVisibleSection = null;
        // Each label is handled by its shape: a clickable row whose content description equals the
        // title, or the first child row of a multi-child LinearLayout card.
        for (TextView label : labels) {
            String title = label.getText().toString();
            if (!(label.getParent() instanceof ViewGroup)) continue;
            ViewGroup parent = (ViewGroup) label.getParent();
            String accessibilityName = parent.getContentDescription() == null
                    ? "" : parent.getContentDescription().toString();
            if (parent.isClickable() && title.contentEquals(accessibilityName)) {
                foundSingleClickHeader = true;
                // The matching row is hidden, and the first other clickable, visible sibling that
                // is not itself a hidden title is remembered; a later header overwrites it only
                // when it finds a candidate.
                parent.setVisibility(View.GONE);
                if (parent.getParent() instanceof ViewGroup) {
                    ViewGroup panel = (ViewGroup) parent.getParent();
                    for (int i = 0; i < panel.getChildCount(); i++) {
                        View candidate = panel.getChildAt(i);
                        if (candidate != parent && candidate.isClickable()
                                && candidate.getVisibility() != View.GONE
                                && !hiddenSettingsTitle(
                                candidate.getContentDescription(), hidden)) {
                            firstVisibleSection = candidate;
                            break;
                        }
                    }
                }
            } else if (parent instanceof LinearLayout
                    && parent.getParent() instanceof LinearLayout) {
                LinearLayout panel = (LinearLayout) parent.getParent();
                // In the card shape the whole card is hidden, not just its header row.
                if (panel.getChildCount() > 1 && panel.getChildAt(0) == parent) {
                    foundMultiClickGroup = true;
                    panel.setVisibility(View.GONE);
                }
            }
        }
        // The click happens only when both shapes were found and a candidate exists; otherwise
        // false is returned and the caller continues arranging the page.
        if (foundSingleClickHeader && foundMultiClickGroup && firstVisibleSection != null) {
            return firstVisibleSection.performClick();
        }
        return false;
    }

    /** Moves the known settings sections to the front of their parent, in the order listed. */
    static void arrangeSettings(DiPlayActivity activity, View root) {
        int[] titleIds = {
                R.string.connection, R.string.display_and_performance,
                R.string.settings_bluetooth_title, R.string.audio_routing,
                R.string.wheel_keys_title, R.string.settings_appearance_language,
                R.string.car_identity_title, R.string.location
        };
        // Rows are grouped by their parent container, and within each group they keep titleIds
        // order.
        HashMap<ViewGroup, ArrayList<View>> panels = new HashMap<>();
        for (int id : titleIds) {
            String title = activity.getString(id);
            ArrayList<TextView> labels = new ArrayList<>();
            collectExactText(root, title, labels);
            for (TextView label : labels) {
                if (!(label.getParent() instanceof ViewGroup)) continue;
                ViewGroup row = (ViewGroup) label.getParent();
                String accessibilityName = row.getContentDescription() == null
                        ? "" : row.getContentDescription().toString();
                // A row that is not a clickable entry labelled by its own description counts only
                // as the header of a card; in that case the card is what moves.
                if (!row.isClickable() || !title.contentEquals(accessibilityName)) {
                    if (!(row instanceof LinearLayout)
                            || !(row.getParent() instanceof LinearLayout)) continue;
                    LinearLayout multiRow = (LinearLayout) row;
                    LinearLayout multiPanel = (LinearLayout) row.getParent();
                    if (multiPanel.getChildCount() > 1
                            && multiPanel.getChildAt(0) == multiRow) {
                        // A section card: move the whole card, not just its header row.
                        row = multiPanel;
                    } else {
                        continue;
                    }
                }
                if (!(row.getParent() instanceof ViewGroup)) continue;
                ViewGroup panel = (ViewGroup) row.getParent();
                ArrayList<View> rows = panels.get(panel);
                if (rows == null) {
                    rows = new ArrayList<>();
                    panels.put(panel, rows);
                }
                if (!rows.contains(row)) rows.add(row);
            }
        }

        for (Map.Entry<ViewGroup, ArrayList<View>> entry : panels.entrySet()) {
            ViewGroup panel = entry.getKey();
            ArrayList<View> rows = entry.getValue();
            // A container with fewer than two known sections is not reordered.
            if (rows.size() < 2) continue;

            // Keep every other child, after the known sections in their current order.
            for (int i = 0; i < panel.getChildCount(); i++) {
                View child = panel.getChildAt(i);
                if (!rows.contains(child)) rows.add(child);
            }
            // Children are removed and re-added only when the computed order differs; for example
            // children [X, L, C] with known order [C, L] become [C, L, X].
            boolean needsRegroup = false;
            for (int i = 0; i < rows.size(); i++) {
                if (panel.getChildAt(i) != rows.get(i)) {
                    needsRegroup = true;
                    break;
                }
            }
            if (!needsRegroup) continue;
            panel.removeAllViews();
            for (View row : rows) panel.addView(row);
        }
    }

    /**
     * Pre-order search for the first ImageView, which may be the view itself; null when there is
     * none.
     */
    static ImageView firstImage(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ImageView found = firstImage(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * SETTINGS_TITLES and SETTINGS_ICONS are parallel arrays matched by index; a 0 icon means the
     * image comes from a bundled asset.
     */
    static final int[] SETTINGS_TITLES = {
            R.string.connection, R.string.display_and_performance,
            R.string.settings_bluetooth_title, R.string.audio_routing,
            R.string.wheel_keys_title, R.string.settings_appearance_language,
            R.string.car_identity_title, R.string.location
    };
    static final int[] SETTINGS_ICONS = {
            R.drawable.ic_dp_connection, 0, R.drawable.ic_dp_bluetooth,
            R.drawable.ic_dp_audio, 0, R.drawable.ic_dp_appearance,
            R.drawable.ic_dp_car_badge, R.drawable.ic_dp_navigation
    };

    static void setSettingsIcon(DiPlayActivity activity, ImageView image, int index, int color) {
        // Index 1 loads the "display" asset and any other zero entry loads "steering", which
        // covers only index 4 in this table.
        if (SETTINGS_ICONS[index] != 0) {
            image.setImageResource(SETTINGS_ICONS[index]);
        } else {
            // Sections without a drawable resource use a bundled asset.
            String asset = index == 1 ? "display" : "steering";
            try {
                InputStream input = activity.getAssets().open(
                        "v11/settings-icons/" + asset + ".png");
                try {
                    image.setImageBitmap(BitmapFactory.decodeStream(input));
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                Log.e("CarUpSettings", "Settings icon unavailable: " + asset, e);
                // When the asset fails to load, the method returns before tinting, so the image
                // keeps whatever it showed before.
                return;
            }
        }
        image.setAlpha(1f);
        image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is decorative; touch and accessibility stay on the row.
        image.setContentDescription(null);
        image.setFocusable(false);
        image.setClickable(false);
        if (Build.VERSION.SDK_INT >= 16) {
            image.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    static void styleSettingsIcons(DiPlayActivity activity, View root) {
        // For each known title, a separate card makes the label BLUE; otherwise it gets the other
        // UiAppearance colour.
        for (int i = 0; i < SETTINGS_TITLES.length; i++) {
            String title = activity.getString(SETTINGS_TITLES[i]);
            LinearLayout multiRow = sectionCardView(root, title);
            int titleColor = multiRow != null
                    ? BLUE : UiAppearance.color(activity, -10262932);
            ArrayList<TextView> labels = new ArrayList<>();
            collectExactText(root, title, labels);
            for (TextView label : labels) {
                if (!(label.getParent() instanceof LinearLayout)) continue;
                LinearLayout row = (LinearLayout) label.getParent();
                String accessibilityName = row.getContentDescription() == null
                        ? "" : row.getContentDescription().toString();
                // Only a clickable row whose content description equals the title gets its label
                // recoloured and an icon; an existing first image is reused, otherwise one is
                // inserted at index 0.
                if (!row.isClickable() || !title.contentEquals(accessibilityName)) continue;
                TextView name = label;
                name.setTextColor(titleColor);
                row.setGravity(Gravity.CENTER_VERTICAL);
                ImageView icon = firstImage(row);
                if (icon == null) {
                    icon = new ImageView(activity);
                    row.addView(icon, 0);
                }
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        d(activity, 28), d(activity, 22));
                params.rightMargin = d(activity, 12);
                icon.setLayoutParams(params);
                setSettingsIcon(activity, icon, i, titleColor);
            }

            // The card header gets a 36 dp rounded badge holding a 22 dp icon; if the header
            // already has an image, that image is resized instead, so a second pass adds no second
            // badge.
            if (multiRow == null || !(multiRow.getChildAt(0) instanceof LinearLayout)) continue;
            LinearLayout header = (LinearLayout) multiRow.getChildAt(0);
            ImageView icon = firstImage(header);
            if (icon == null) {
                FrameLayout badge = new FrameLayout(activity);
                badge.setBackgroundDrawable(bg(activity, -1576705, 18));
                icon = new ImageView(activity);
                badge.addView(icon, new FrameLayout.LayoutParams(
                        d(activity, 22), d(activity, 22), Gravity.CENTER));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        d(activity, 36), d(activity, 36));
                params.rightMargin = d(activity, 12);
                header.addView(badge, 0, params);
            }
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            params.width = d(activity, 22);
            params.height = d(activity, 22);
            icon.setLayoutParams(params);
            setSettingsIcon(activity, icon, i, BLUE);
        }
    }

    /** Finds the section card whose first child is the non-clickable header row with this title. */
    static LinearLayout sectionCardView(View root, String title) {
        // The first matching card wins, and clickable rows are skipped so single-entry rows are
        // not mistaken for card headers.
        ArrayList<TextView> labels = new ArrayList<>();
        collectExactText(root, title, labels);
        for (TextView label : labels) {
            if (!(label.getParent() instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) label.getParent();
            if (row.isClickable() || !(row.getParent() instanceof LinearLayout)) continue;
            LinearLayout candidate = (LinearLayout) row.getParent();
            if (candidate.getChildCount() > 1 && candidate.getChildAt(0) == row) return candidate;
        }
        return null;
    }

    /**
     * Returns the first clickable LinearLayout holding the title whose content description equals
     * the title; null otherwise.
     */
    static View musicBufferRow(View root, String title) {
        ArrayList<TextView> labels = new ArrayList<>();
        collectExactText(root, title, labels);
        for (TextView label : labels) {
            if (!(label.getParent() instanceof LinearLayout)) continue;
            LinearLayout row = (LinearLayout) label.getParent();
            String accessibilityName = row.getContentDescription() == null
                    ? "" : row.getContentDescription().toString();
            if (row.isClickable() && title.contentEquals(accessibilityName)) return row;
        }
        return null;
    }

    /**
     * Hides the music buffer row in the display card and adds a freshly built one,
     * with its description, to the audio routing card.
     */
    static void moveMusicBuffer(DiPlayActivity activity, View root) {
        String title = activity.getString(R.string.music_buffer);
        String description = activity.getString(R.string.music_buffer_desc);
        LinearLayout display = sectionCardView(root, activity.getString(R.string.display_and_performance));
        if (display != null) {
            View row = musicBufferRow(display, title);
            if (row != null) {
                // The display card's row is hidden rather than removed, together with a directly
                // preceding plain 1 px divider, and every description label in that card is hidden
                // too.
                row.setVisibility(View.GONE);
                int index = display.indexOfChild(row);
                if (index > 0) {
                    View divider = display.getChildAt(index - 1);
                    if (divider.getClass() == View.class
                            && divider.getLayoutParams().height == 1) {
                        divider.setVisibility(View.GONE);
                    }
                }
            }
            ArrayList<TextView> labels = new ArrayList<>();
            collectExactText(display, description, labels);
            for (TextView label : labels) label.setVisibility(View.GONE);
        }

        LinearLayout audio = sectionCardView(root, activity.getString(R.string.audio_routing));
        // If the audio card is missing or already has the row, nothing is added, so repeated calls
        // do not duplicate it.
        if (audio == null || musicBufferRow(audio, title) != null) return;
        LinearLayout source = col(activity);
        // A throwaway column is filled by DiPlayActivityLambda58, and the music buffer row and the
        // first description label are taken from it.
        new DiPlayActivityLambda58(activity, 8).invoke(source);
        View row = musicBufferRow(source, title);
        if (row == null) return;
        ArrayList<TextView> labels = new ArrayList<>();
        collectExactText(source, description, labels);
        TextView label = labels.isEmpty() ? null : labels.get(0);

        detach(row);
        // The row goes right after the card header at index 1, then the description if present,
        // then a 1 px BORDER divider; without a description the divider lands at index 2, with one
        // at index 3.
        audio.addView(row, 1);
        int index = 2;
        if (label != null) {
            detach(label);
            audio.addView(label, index++);
        }
        View divider = new View(activity);
        divider.setBackgroundColor(BORDER);
        audio.addView(divider, index,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Returns the index of the first direct child whose subtree contains the exact text, or -1.
     */
    static int directChildWithText(LinearLayout parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            ArrayList<TextView> labels = new ArrayList<>();
            collectExactText(parent.getChildAt(i), text, labels);
            if (!labels.isEmpty()) return i;
        }
        return -1;
    }

    static void hideSystemHotspotControls(DiPlayActivity activity, View root) {
        SharedPreferences preferences =
                activity.getSharedPreferences("xcertplay_airplay", Activity.MODE_PRIVATE);
        // Controls count as available unless auto-select is explicitly false and the mode is
        // exactly "MANUAL"; missing preferences default to available, and nothing is hidden then.
        boolean available = preferences.getBoolean("wireless_hotspot_auto_select", true) ||
                !"MANUAL".equals(preferences.getString("wireless_hotspot_mode", ""));
        if (available) return;

        LinearLayout connection = sectionCardView(root, activity.getString(R.string.connection));
        if (connection == null) return;
        int autoConnect = directChildWithText(connection,
                activity.getString(R.string.hs273_switch));
        int ssid = directChildWithText(connection, activity.getString(R.string.hs273_name));
        int password = directChildWithText(connection, activity.getString(R.string.hs273_password));
        int highPriority = directChildWithText(connection,
                activity.getString(R.string.connect_when_diplay_opens));
        // All four rows must exist in strictly increasing order; for example indices 2, 3, 4, 5
        // hide children 2, 3 and 4, along with any rows that lie between them.
        if (autoConnect < 0 || ssid <= autoConnect || password <= ssid
                || highPriority <= password) return;

        // Hide the hotspot rows from the switch up to, not including, the connect-on-open row.
        for (int i = autoConnect; i < highPriority; i++) connection.getChildAt(i).setVisibility(View.GONE);
    }

    /**
     * Lets the Sidebar hand each tapped page name to its host, which decides how to open it.
     */
    interface PageAction {
        void open(String page);
    }
}
