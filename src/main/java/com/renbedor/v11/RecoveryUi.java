/*
 * Replaces connection-failure text and reshapes the home page's status row for two bracketed error
 * markers and one wired error code, and offers a switch of the stored wireless IP strategy to dual
 * stack. title and detail swap in localized text when the code carries a marker, otherwise
 * returning the caller's fallback. homeRow rewrites the row built elsewhere only while the
 * connection is stuck on the home page. canSwitchToDualStack is shared by homeRow and
 * applyDualStackRetry, so the dual-stack button appears only while the stored strategy differs,
 * and once applyDualStackRetry saves it the button stops appearing.
 */
package com.renbedor.v11;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvelin.xcertplay.ConnectionProgress;
import com.evvelin.xcertplay.ConnectionUi;
import com.evvelin.xcertplay.DiPlayActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RecoveryUi {
    private static final String IPV4_REQUIRED = "[WIFI_IPV4_REQUIRED]";
    private static final String JOIN_UNCONFIRMED = "[WIFI_JOIN_UNCONFIRMED]";
    private static final String IP_STRATEGY = "wireless_ip_strategy";
    private static final String DUAL_STACK = "IPV4_PREFERRED_DUAL";

    private RecoveryUi() {
    }

    /**
     * Chinese when the default locale's language is "zh", English otherwise.
     */
    private static String localized(String zh, String en) {
        return "zh".equals(Locale.getDefault().getLanguage()) ? zh : en;
    }

    private static String ipv4Title() {
        return localized("当前热点没有 IPv4 地址", "The hotspot has no IPv4 address");
    }

    private static boolean hasMarker(String code, String marker) {
        return code != null && code.contains(marker);
    }

    public static String title(String code, String fallback) {
        // The IPv4 marker is checked first, so a code with both markers gets the IPv4 title.
        if (hasMarker(code, IPV4_REQUIRED)) return ipv4Title();
        if (hasMarker(code, JOIN_UNCONFIRMED)) {
            return localized("等待无线 CarPlay 连接超时", "Wireless CarPlay connection timed out");
        }
        return fallback;
    }

    public static String detail(String code, String fallback) {
        if (hasMarker(code, JOIN_UNCONFIRMED)) {
            return localized("车机热点已就绪，尚未确认手机是否入网。请检查手机 Wi-Fi 后重试。",
                    "The hotspot is ready. The phone joining Wi-Fi could not be confirmed. Check Wi-Fi on the phone and retry.");
        }
        return fallback;
    }

    private static SharedPreferences settings(Context activity) {
        return activity.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE);
    }

    private static boolean canSwitchToDualStack(DiPlayActivity activity,
                                                ConnectionProgress.State state) {
        // stuckTitle is compared with the localized IPv4 title, so a match needs the same locale
        // as when that title was produced.
        return state.wireless
                && state.phase == ConnectionProgress.Phase.STUCK
                && ipv4Title().equals(state.stuckTitle)
                && !DUAL_STACK.equals(settings(activity).getString(IP_STRATEGY, ""));
    }

    public static ConnectionUi.Row homeRow(DiPlayActivity activity,
                                           ConnectionUi.Row derived) {
        // Off the home page, or with no derived row, the row passes through unchanged.
        if (!"home".equals(activity.page) || derived == null) return derived;
        ConnectionProgress.State state = ConnectionProgress.state;
        if (state == null || state.phase != ConnectionProgress.Phase.STUCK) {
            return derived;
        }
        if (canSwitchToDualStack(activity, state)) {
            // The new retry button goes first and other RETRY buttons are dropped, so the row
            // offers one retry action.
            List<ConnectionUi.Button> buttons = new ArrayList<>();
            buttons.add(new ConnectionUi.Button(
                    localized("切换双栈并重试", "Use dual stack and retry"),
                    ConnectionUi.RowAction.RETRY, true));
            if (derived.buttons != null) {
                for (ConnectionUi.Button button : derived.buttons) {
                    if (button.action != ConnectionUi.RowAction.RETRY) buttons.add(button);
                }
            }
            return new ConnectionUi.Row(derived.tone, ipv4Title(), derived.sub,
                    derived.paths, derived.segments, buttons);
        }
        // A wired stall with this code gets wired-specific text but keeps the derived buttons.
        if (!state.wireless && "WD-21-NO-TCP".equals(state.errorCode)) {
            return new ConnectionUi.Row(derived.tone,
                    localized("等待有线 CarPlay 连接超时", "Wired CarPlay connection timed out"),
                    localized("请重试，或重新插拔手机 USB 线。",
                            "Retry or unplug and reconnect the phone."),
                    derived.paths, derived.segments, derived.buttons);
        }
        return derived;
    }

    public static boolean applyDualStackRetry(DiPlayActivity activity) {
        ConnectionProgress.State state = ConnectionProgress.state;
        if (!"home".equals(activity.page) || state == null || !canSwitchToDualStack(activity, state)) {
            return false;
        }
        // apply() persists asynchronously; the returned true tells the caller the strategy was
        // changed.
        settings(activity).edit().putString(IP_STRATEGY, DUAL_STACK).apply();
        return true;
    }
}
