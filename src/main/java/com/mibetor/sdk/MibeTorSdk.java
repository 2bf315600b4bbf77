/*
 * Gathers a device diagnostics snapshot and hands it to the encoder. collect runs each value
 * through read, which turns a reader's result or thrown failure into a Field state under a fixed
 * key, so one failing read leaves the rest intact. Fields are stored in call order, which
 * ScanSnapshot keeps. abi must be derived after abis is read, and the package list is added last
 * as an OK field.
 */
package com.mibetor.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/** Synchronous SDK entry point. */
public final class MibeTorSdk {
    private MibeTorSdk() {}

    public static String getVersion() {
        return "1.1.0";
    }

    /** Collects diagnostics one field at a time. Isolated failures are returned as field states. */
    public static ScanSnapshot collect(Context context, ScanOptions options) {
        if (context == null) throw new IllegalArgumentException("context is required");
        // Null options fall back to the defaults, which request no packages, so pk ends up as an
        // empty list.
        ScanOptions selected = options == null ? ScanOptions.defaults() : options;
        // Prefers the application context; if getApplicationContext returns null, the passed
        // context is used as is.
        final Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        Map<String, Field<?>> values = new LinkedHashMap<>();

        // Each read stores an OK, UNAVAILABLE or ERROR state under its key; a blank string such as
        // an empty RELEASE becomes UNAVAILABLE.
        read(values, "api", new Reader() { public Object read() { return Build.VERSION.SDK_INT; } });
        read(values, "os", new Reader() { public Object read() { return Build.VERSION.RELEASE; } });
        read(values, "mf", new Reader() { public Object read() { return Build.MANUFACTURER; } });
        read(values, "md", new Reader() { public Object read() { return Build.MODEL; } });
        read(values, "dev", new Reader() { public Object read() { return Build.DEVICE; } });
        read(values, "hw", new Reader() { public Object read() { return Build.HARDWARE; } });
        read(values, "board", new Reader() { public Object read() { return Build.BOARD; } });
        read(values, "build", new Reader() { public Object read() { return Build.DISPLAY; } });
        read(values, "sv", new Reader() { public Object read() { return MibeTorSdk.getVersion(); } });

        // Collects distinct, non-blank ABI names in platform order; an empty set yields null, so
        // the field becomes UNAVAILABLE rather than an OK empty list.
        read(values, "abis", new Reader() { public Object read() {
            LinkedHashSet<String> abis = new LinkedHashSet<>();
            if (Build.VERSION.SDK_INT >= 21) {
                if (Build.SUPPORTED_ABIS != null) for (String abi : Build.SUPPORTED_ABIS) if (abi != null && !abi.trim().isEmpty()) abis.add(abi);
            } else {
                if (Build.CPU_ABI != null && !Build.CPU_ABI.trim().isEmpty()) abis.add(Build.CPU_ABI);
                if (Build.CPU_ABI2 != null && !Build.CPU_ABI2.trim().isEmpty()) abis.add(Build.CPU_ABI2);
            }
            return abis.isEmpty() ? null : Collections.unmodifiableList(new ArrayList<>(abis));
        }});
        // abi is derived from abis rather than read again: an OK list gives its first entry, which
        // cannot fail because an OK list is never empty; an ERROR copies the diagnostic; anything
        // else becomes UNAVAILABLE.
        Field<?> abis = values.get("abis");
        values.put("abi", abis.status == Field.Status.OK ? Field.ok(((List<?>)abis.value).get(0)) : abis.status == Field.Status.ERROR ? Field.error(abis.diagnostic) : Field.unavailable());

        // Total and available memory are read in separate calls so each can fail alone; positive
        // turns zero into UNAVAILABLE.
        read(values, "ram", new Reader() { public Object read() { ActivityManager a = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE); if (a == null) return null; ActivityManager.MemoryInfo i = new ActivityManager.MemoryInfo(); a.getMemoryInfo(i); return positive(i.totalMem); }});
        read(values, "freeRam", new Reader() { public Object read() { ActivityManager a = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE); if (a == null) return null; ActivityManager.MemoryInfo i = new ActivityManager.MemoryInfo(); a.getMemoryInfo(i); return positive(i.availMem); }});
        // Storage sizes describe the data directory's partition; an Exception or LinkageError from
        // StatFs is recorded as ERROR.
        read(values, "st", new Reader() { public Object read() { StatFs s = new StatFs(Environment.getDataDirectory().getPath()); return positive(s.getTotalBytes()); }});
        read(values, "sf", new Reader() { public Object read() { StatFs s = new StatFs(Environment.getDataDirectory().getPath()); return positive(s.getAvailableBytes()); }});

        // Width and height come from the display's real size, and a missing WindowManager leaves
        // both UNAVAILABLE.
        read(values, "sw", new Reader() { public Object read() { Point p = screen(appContext); return p == null ? null : positive(p.x); }});
        read(values, "sh", new Reader() { public Object read() { Point p = screen(appContext); return p == null ? null : positive(p.y); }});
        read(values, "dpi", new Reader() { public Object read() { WindowManager w = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE); if (w == null) return null; DisplayMetrics m = new DisplayMetrics(); w.getDefaultDisplay().getRealMetrics(m); return positive(m.densityDpi); }});
        // Always yields a non-blank string, so this is OK unless reading the configuration throws;
        // other orientations map to unknown.
        read(values, "orientation", new Reader() { public Object read() { int o = appContext.getResources().getConfiguration().orientation; return o == Configuration.ORIENTATION_PORTRAIT ? "portrait" : o == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "unknown"; }});

        // Each flag is stored as the Boolean from hasSystemFeature, so false is an OK value, not
        // UNAVAILABLE.
        feature(values, appContext, "wifi", PackageManager.FEATURE_WIFI);
        feature(values, appContext, "wfd", PackageManager.FEATURE_WIFI_DIRECT);
        feature(values, appContext, "bt", PackageManager.FEATURE_BLUETOOTH);
        feature(values, appContext, "ble", PackageManager.FEATURE_BLUETOOTH_LE);
        feature(values, appContext, "gps", PackageManager.FEATURE_LOCATION_GPS);
        feature(values, appContext, "usb", PackageManager.FEATURE_USB_HOST);

        List<PackageResult> packages = new ArrayList<>();
        for (String name : selected.packages) {
            try {
                // Flags 0 request no extra package data; the version name may be null, which the
                // encoder then leaves out.
                PackageInfo info = appContext.getPackageManager().getPackageInfo(name, 0);
                packages.add(new PackageResult(name, "installed", info.versionName, null));
            } catch (PackageManager.NameNotFoundException e) {
                // On API 30+ with an app targeting 30+, visibility rules can hide installed
                // packages, so not-found is reported as unknown with a note.
                boolean visibility = Build.VERSION.SDK_INT >= 30 && appContext.getApplicationInfo().targetSdkVersion >= 30;
                packages.add(new PackageResult(name, visibility ? "unknown" : "not_installed", null, visibility ? "package visibility may filter results" : null));
            } catch (Exception e) {
                packages.add(new PackageResult(name, "unknown", null, e.getClass().getSimpleName()));
            }
        }
        values.put("pk", Field.ok(Collections.unmodifiableList(packages)));
        return new ScanSnapshot(values);
    }

    private interface Reader { Object read() throws Exception; }

    /**
     * Null or blank-string results become UNAVAILABLE, other values OK, and thrown exceptions
     * ERROR with the exception's simple class name.
     */
    private static void read(Map<String, Field<?>> values, String key, Reader reader) {
        try {
            Object value = reader.read();
            if (value instanceof String && ((String) value).trim().isEmpty()) value = null;
            values.put(key, value == null ? Field.unavailable() : Field.ok(value));
        } catch (Exception e) {
            values.put(key, Field.error(e.getClass().getSimpleName()));
        } catch (LinkageError e) {
            values.put(key, Field.error(e.getClass().getSimpleName()));
        }
    }

    /**
     * Maps non-positive sizes to null so read marks them UNAVAILABLE; e.g. 0 gives null and 2048
     * gives 2048L.
     */
    private static Long positive(long value) { return value > 0 ? Long.valueOf(value) : null; }

    private static Point screen(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return null;
        Display d = wm.getDefaultDisplay();
        Point p = new Point(); d.getRealSize(p); return p;
    }

    private static void feature(Map<String, Field<?>> values, final Context context, String key, final String feature) {
        read(values, key, new Reader() { public Object read() { return context.getPackageManager().hasSystemFeature(feature); }});
    }

    /**
     * Both overloads forward to ProtocolEncoder; the one without a version encodes protocol 1.
     */
    public static EncodeResult encode(ScanSnapshot snapshot) { return ProtocolEncoder.encode(snapshot); }
    public static EncodeResult encode(ScanSnapshot snapshot, int protocolVersion) { return ProtocolEncoder.encode(snapshot, protocolVersion); }
}
