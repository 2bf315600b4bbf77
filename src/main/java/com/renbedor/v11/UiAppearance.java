/*
 * Decides whether a context belongs to one of five fixed page activities and resolves light or
 * dark appearance from a stored preference or the system night mode, mapping known light colors to
 * dark counterparts when dark.
 */
package com.renbedor.v11;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

public final class UiAppearance {
    public static boolean handlesApp(Context context) {
        // Walks at most eight ContextWrapper layers looking for a matching class name; it stops
        // early when a context is not a wrapper or wraps itself, so a cyclic or very deep chain
        // cannot loop forever.
        for (int i = 0; context != null && i < 8; i++) {
            if (appPage(context.getClass().getName())) return true;
            if (!(context instanceof ContextWrapper)) return false;
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) return false;
            context = base;
        }
        return false;
    }

    static boolean appPage(String className) {
        return "com.evvelin.xcertplay.DiPlayActivity".equals(className)
            || "com.evvelin.xcertplay.HeadUnitCheckActivity".equals(className)
            || "com.evvelin.xcertplay.CarBrandPickerActivity".equals(className)
            || "com.evvelin.xcertplay.WheelKeysActivity".equals(className)
            || "com.evvelin.xcertplay.ImageCropActivity".equals(className);
    }

    public static boolean isDark(Context context) {
        String pref = context.getSharedPreferences("diplay", Context.MODE_PRIVATE)
            .getString("appearance", "auto");
        // Stored "dark" and "light" force the mode; any other value, including the default "auto",
        // follows the night bit of the current configuration.
        if ("dark".equals(pref)) return true;
        if ("light".equals(pref)) return false;
        return (context.getResources().getConfiguration().uiMode
            & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean dialogDark(Context context, boolean original) {
        return handlesApp(context) ? isDark(context) : original;
    }

    public static int color(Context context, int lightColor) {
        if (!isDark(context)) return lightColor;
        // Only exact ARGB matches are remapped, several light values share one dark result, and
        // any unlisted color passes through unchanged even in dark mode.
        switch (lightColor) {
            case 0xff63666c: return 0xffb4c1d5;
            case 0xffe3f8ef: return 0xff143a31;
            case 0xffe7f0ff:
            case 0xffe7f3ff:
            case 0xffe8f4ff:
            case 0xfff5faff: return 0xff162b47;
            case 0xfff1f7ff:
            case 0xfff4f8fd: return 0xff101827;
            case 0xfff2fcf7: return 0xff1b302e;
            case 0xfff3f9ff: return 0xff1a304b;
            case 0xfff8fbff: return 0xff141f30;
            case 0xffffffff: return 0xff1c2738;
            default: return lightColor;
        }
    }
}
