/*
 * Builds the connection card on the settings page around the hotspot mode. Requests for a
 * "connection" page are redirected to settings tab 0. selectedMode reports a fixed mode only on
 * the settings page: MANUAL while a car hotspot setup is pending, otherwise the stored mode when
 * auto-select is off. apply inserts one tagged column right after the wireless-link row, with
 * content depending on the mode and, for MANUAL, on the panel HotspotCapability.panel returns.
 * manualPanels carries the user's "set up manually" choice from the permission panel into the next
 * render of the same activity.
 */
package com.renbedor.v11;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carup.car.R;
import com.evvelin.xcertplay.DiPlayActionTask;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.DiPlayActivityLambda10;
import com.evvelin.xcertplay.DiPlayActivityLambda46;
import com.evvelin.xcertplay.QrBitmap;
import com.evvelin.xcertplay.network.SystemHotspotControl;
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode;

import java.util.ArrayList;
import java.util.WeakHashMap;

public final class ConnectionSettings {
    /**
     * Set on the inserted column; apply looks for it inside the card, so running apply again over
     * the same tree adds nothing.
     */
    static final String TAG = "carup-inline-wifi-setup";
    /**
     * Holds TRUE for activities where the manual button was pressed on the permission panel; apply
     * passes that flag to HotspotCapability.panel. Weak keys let a finished activity be collected.
     */
    static final WeakHashMap<DiPlayActivity, Boolean> manualPanels =
            new WeakHashMap<>();

    /**
     * Has a side effect: "connection" also selects settings tab 0 on the activity. Any other
     * destination, null included, comes back unchanged.
     */
    public static String route(DiPlayActivity activity, String destination) {
        if ("connection".equals(destination)) {
            activity.settingsTab = 0;
            return "settings";
        }
        return destination;
    }

    /**
     * Rewrites the stored page in place, so a saved "connection" page becomes "settings".
     */
    public static void normalizeRoute(DiPlayActivity activity) {
        activity.page = route(activity, activity.page);
    }

    public static WirelessHotspotMode selectedMode(
            DiPlayActivity activity) {
        // Null means no mode is pinned: off the settings page, with auto-select on (the default
        // when the key is absent), or with a stored name that is no enum constant.
        if (!"settings".equals(activity.page)) return null;
        // A pending car hotspot setup wins over whatever the preferences say.
        if (activity.pendingCarHotspotSetup) {
            return WirelessHotspotMode.MANUAL;
        }
        SharedPreferences preferences =
                activity.getSharedPreferences("xcertplay_airplay", 0);
        if (preferences.getBoolean(
                "wireless_hotspot_auto_select", true)) {
            return null;
        }
        try {
            // With auto-select off and no stored mode, the default name "WIFI_P2P" is looked up.
            return WirelessHotspotMode.valueOf(
                    preferences.getString(
                            "wireless_hotspot_mode", "WIFI_P2P"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Every lookup failure returns before anything is changed: a missing card, an existing tag or
     * a missing anchor row leaves the card as it is.
     */
    public static void apply(DiPlayActivity a, View root) {
        LinearLayout card = Home.sectionCardView(root, a.getString(R.string.connection));
        if (card == null) return;
        if (Home.findTag(card, TAG) != null) return;
        int anchor = Home.directChildWithText(card,
                a.getString(R.string.wireless_link_row));
        if (anchor < 0) return;
        // Read with the same default as in selectedMode, so an unset preference counts as auto.
        boolean auto = a.getSharedPreferences("xcertplay_airplay", 0).getBoolean(
                "wireless_hotspot_auto_select", true);
        WirelessHotspotMode mode = a.shownWifiLink();
        LinearLayout setup = Home.col(a);
        setup.setTag(TAG);
        // Only the SOFTWARE panel keeps the card's original rows and adds just a note. Every other
        // panel first removes the rows between the anchor and the "connect when opens" row. If
        // that removal fails, apply returns before insert and the card stays untouched.
        if (mode == WirelessHotspotMode.MANUAL) {
            HotspotSettingsPolicy.Panel panel =
                    HotspotCapability.panel(a,
                            Boolean.TRUE.equals(manualPanels.get(a)));
            if (panel == HotspotSettingsPolicy.Panel.SOFTWARE) {
                setup.addView(Home.text(a, Home.lang(a,
                        "CarUp 可直接配置此车机热点，请在下方保存信息并开启。",
                        "CarUp can configure this hotspot. Save the details below and turn it on."),
                        14, Home.MUTED, false));
            } else if (!removeOriginalDetails(a, card, anchor)) {
                return;
            } else if (panel == HotspotSettingsPolicy.Panel.PERMISSION) {
                permissionPanel(a, setup);
            } else {
                manualPanel(a, setup);
            }
            insert(a, card, setup, anchor);
            return;
        }
        // Auto link gets only a description line and skips the builder below.
        if (auto) {
            setup.addView(Home.text(a, a.getString(R.string.conn_link_auto_desc),
                                     14, Home.MUTED, false));
            insert(a, card, setup, anchor);
            return;
        }
        // Fills setup for a fixed mode. When its first two children are the "back to auto link"
        // label and a LinearLayout, both are removed. Index 1 goes first so that index 0 still
        // points at the label.
        new DiPlayActivityLambda10(a, 28).invoke(setup);
        if (!auto && setup.getChildCount() > 1
                && setup.getChildAt(0) instanceof TextView
                && a.getString(R.string.back_to_auto_link)
                .contentEquals(((TextView) setup.getChildAt(0)).getText())
                && setup.getChildAt(1) instanceof LinearLayout) {
            setup.removeViewAt(1);
            setup.removeViewAt(0);
        }
        // For external Wi-Fi, the password rows and the current-network line are stripped from the
        // builder's output.
        if (mode == WirelessHotspotMode.EXTERNAL_WIFI) {
            removeExact(setup, a.getString(R.string.ext_wifi_change_password));
            removeExact(setup, a.getString(R.string.ext_wifi_set_password));
            removeExact(setup, a.getString(R.string.ext_wifi_password_saved));
            removeFormattedInfo(setup,
                    a.getString(R.string.ext_wifi_current_network));
        }
        insert(a, card, setup, anchor);
    }

    /**
     * Places setup directly after the anchor row, full width (-1) and wrap-content height (-2),
     * with top and bottom padding.
     */
    static void insert(DiPlayActivity a, LinearLayout card,
                               LinearLayout setup, int anchor) {
        setup.setPadding(0, Home.d(a, 10), 0, Home.d(a, 14));
        card.addView(setup, anchor + 1,
                new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Removes the children strictly between the anchor and the "connect when opens" row. It fails
     * when that row is at or before the anchor, which includes a negative index. Example: anchor 2
     * and open 6 remove 5, 4 and 3, in descending order so the indices still to remove do not
     * shift.
     */
    static boolean removeOriginalDetails(DiPlayActivity a,
                                                 LinearLayout card,
                                                 int anchor) {
        int open = Home.directChildWithText(card,
                a.getString(R.string.connect_when_diplay_opens));
        if (open <= anchor) return false;
        for (int i = open - 1; i > anchor; --i) card.removeViewAt(i);
        return true;
    }

    /**
     * Matches are collected first and detached afterwards, so the tree is not changed while it is
     * being searched.
     */
    static void removeExact(LinearLayout root, String text) {
        ArrayList<TextView> matches = new ArrayList<>();
        Home.collectExactText(root, text, matches);
        for (TextView match : matches) Home.detach(match);
    }

    /**
     * Splits the format at its first "%1$s" (4 chars) or "%s" (2 chars). It then removes each
     * direct child whose text has the remaining prefix and suffix. Example: "Network: %1$s" gives
     * prefix "Network: " and suffix "", which matches "Network: Home". A format with neither
     * marker removes nothing.
     */
    static void removeFormattedInfo(LinearLayout root, String format) {
        int marker = format.indexOf("%1$s");
        int length = 4;
        if (marker < 0) {
            marker = format.indexOf("%s");
            length = 2;
        }
        if (marker < 0) return;
        String prefix = format.substring(0, marker);
        String suffix = format.substring(marker + length);
        ArrayList<View> matches = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); ++i) {
            View child = root.getChildAt(i);
            // Compares the exact class, so Buttons and other TextView subclasses, as well as
            // clickable labels, are never removed here.
            if (child.getClass() != TextView.class || child.isClickable()) {
                continue;
            }
            String value = ((TextView) child).getText().toString();
            if (value.startsWith(prefix) && value.endsWith(suffix)) {
                matches.add(child);
            }
        }
        for (View match : matches) Home.detach(match);
    }

    /**
     * The click runs DiPlayActivityLambda46 with the given branch number. manualPanel uses 14 and
     * 15.
     */
    static Button action(DiPlayActivity a, String label, int branch) {
        Button button = new Button(a);
        button.setText(label);
        button.setOnClickListener(view -> new DiPlayActivityLambda46(a, branch).invoke());
        return button;
    }

    /**
     * Offers two ways forward: the system write-settings screen for this package, or switching to
     * manual setup.
     */
    static void permissionPanel(DiPlayActivity a, LinearLayout panel) {
        panel.addView(Home.text(a, Home.lang(a,
                "允许修改系统设置后，CarUp 才能配置并开启热点。",
                "Allow system settings changes so CarUp can configure and enable the hotspot."),
                14, Home.MUTED, false));
        Button grant = new Button(a);
        grant.setText(Home.lang(a, "前往授权", "Grant permission"));
        grant.setOnClickListener(view -> a.openSystem(
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + a.getPackageName()))));
        panel.addView(grant, new LinearLayout.LayoutParams(-1, -2));
        Button manual = new Button(a);
        manual.setText(Home.lang(a, "改为手动准备热点", "Set up hotspot manually"));
        manual.setOnClickListener(view -> {
            // The flag is stored before render, so the panel choice in the next apply already sees
            // it.
            manualPanels.put(a, Boolean.TRUE);
            a.render();
        });
        panel.addView(manual, new LinearLayout.LayoutParams(-1, -2));
    }

    static void manualPanel(DiPlayActivity a, LinearLayout panel) {
        // Only the Chinese text depends on a failed QrBitmap.result; the English text is the same
        // in both cases.
        String body = QrBitmap.result != null && !QrBitmap.result.ok
                ? "软件未能完成热点配置，请改用车机系统热点，并保存实际名称和密码。"
                : "此车机需要在系统设置中准备热点。请开启热点，然后将实际名称和密码保存到 CarUp。";
        String bodyEn = "Open the car's hotspot settings, enable it, then save its actual name and password in CarUp.";
        panel.addView(Home.text(a, Home.lang(a, body, bodyEn), 14, Home.MUTED, false));
        panel.addView(action(a, a.getString(
                R.string.open_car_hotspot_settings), 14),
                new LinearLayout.LayoutParams(-1, -2));
        // An empty saved SSID, which is also the default when the key is missing, switches both
        // the status line and the button label to their "not yet saved" wording.
        String name = a.getSharedPreferences("xcertplay_airplay", 0).getString(
                "manual_hotspot_ssid", "");
        panel.addView(Home.text(a, Home.lang(a,
                name.length() == 0 ? "尚未保存车机热点信息"
                        : "已保存热点：" + name,
                name.length() == 0 ? "No hotspot details saved"
                        : "Saved hotspot: " + name), 14, Home.MUTED, false));
        panel.addView(action(a, Home.lang(a,
                name.length() == 0 ? "填写并保存热点信息" : "修改已保存的热点信息",
                name.length() == 0 ? "Save hotspot details"
                        : "Edit hotspot details"), 15),
                new LinearLayout.LayoutParams(-1, -2));
        // Stays null when reading the hotspot state throws a RuntimeException. The status line
        // then asks the user to check the system settings.
        Boolean on = null;
        try {
            on = SystemHotspotControl.INSTANCE
                    .read(a).getOn();
        } catch (RuntimeException e) {
            Log.i("CarUp-HotspotUI",
                    "Hotspot state unavailable");
        }
        panel.addView(Home.text(a, Home.lang(a,
                on == null ? "热点状态：请在车机系统设置中确认"
                        : on ? "热点状态：已开启" : "热点状态：未开启",
                on == null ? "Confirm hotspot status in system settings"
                        : on ? "Hotspot is on" : "Hotspot is off"), 14, Home.MUTED, false));
        // The turn-on button appears only when the state is known to be off, not when it is
        // unknown.
        if (Boolean.FALSE.equals(on)) {
            Button switchOn = new Button(a);
            switchOn.setText(a.getString(R.string.hs273_turn_on));
            // The switch waits for the system off the main thread; its result comes back on it.
            switchOn.setOnClickListener(view -> new Thread(new DiPlayActionTask(a, 9), "system-hotspot-on").start());
            panel.addView(switchOn, new LinearLayout.LayoutParams(-1, -2));
        }
    }
}
