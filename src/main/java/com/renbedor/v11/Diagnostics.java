/*
 * Records a diagnostic session by polling connection state once a second on a single worker
 * thread, appending changed states to an events file and rewriting a summary file, then packs each
 * session folder into a ZIP under an exports folder. initialize must run first: it sets the
 * application context that every path helper uses, registers lifecycle tracking, queues recovery
 * of sessions left in the recording status and schedules tick. start, finish, retryExports and
 * update each set the shared busy flag and hand their work to the same worker, while active holds
 * the current session and notice a message for the UI. Report and description text passes through
 * redact before it is written, and prune keeps the five newest archives and the five newest
 * finished session folders.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.carup.car.R;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.DiagnosticRedactor;
import com.evvelin.xcertplay.FitText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records connection diagnostics and packs them into shareable ZIP archives.
 * Files are written through a temporary file and then renamed into place.
 */
public final class Diagnostics {
    /**
     * Application context set once by initialize; root(), exports(), secrets() and metadata()
     * dereference it, so calling them before initialize fails.
     */
    static Context app;
    /**
     * Guards the one-time setup in initialize; later calls only remove the indicator from the
     * calling activity.
     */
    static boolean initialized;
    /**
     * Weak reference to the main activity, used for page navigation and for building the detailed
     * report; initialize replaces it each time it receives a DiPlayActivity.
     */
    static WeakReference<DiPlayActivity> home =
            new WeakReference<DiPlayActivity>(null);
    /**
     * Used by worker tasks to post UI work back to the main thread.
     */
    static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single thread that runs tick and the start, finish, retry and update tasks in submission
     * order, so these tasks never write session files at the same time.
     */
    static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs the detailed report capture with a timeout; see captureReport.
     */
    static final DiagnosticReportTask reports = new DiagnosticReportTask();
    /**
     * Session being recorded, or null; volatile because the public entry points read it on the
     * caller thread while the worker sets and clears it.
     */
    static volatile Session active;
    /**
     * Set by the public entry points before they queue work and cleared in the task's finally
     * block; while it is set, further start, finish, retryExports and update calls return at once,
     * so taps are dropped rather than queued.
     */
    static volatile boolean busy;
    /**
     * Latest user-facing status message, written by worker tasks; a successful start resets it to
     * empty.
     */
    static volatile String notice = "";
    /**
     * Most recently resumed activity, kept by the lifecycle callback and used to refresh the
     * indicator after work finishes.
     */
    static WeakReference<Activity> visible =
            new WeakReference<Activity>(null);
    // Display names, in the same order as PROBLEMS.
    static final String[] PROBLEM_NAMES = {
            "无法连接", "已连接但黑屏", "声音或麦克风异常",
            "卡顿、花屏或断连", "触摸、方向或右舵异常", "其他"
    };
    /**
     * Stable category keys; index i matches PROBLEM_NAMES[i], so the two arrays must be edited
     * together.
     */
    static final String[] PROBLEMS = {
            "connection", "black_screen", "audio", "unstable",
            "touch_display", "other"
    };

    /**
     * Mutable state of one recording. start and heartbeat are elapsedRealtime milliseconds used
     * for elapsed time, wall is the wall-clock start used for the id and metadata, meta is the
     * object written to summary.json, and previous holds the last recorded snapshot text for
     * change detection.
     */
    static final class Session {
        String id;
        long start;
        long wall;
        long heartbeat;
        File dir;
        JSONObject meta;
        /**
         * Latest recorded snapshot; volatile so a reader on another thread sees the value most
         * recently set by the worker.
         */
        volatile JSONObject last;
        String previous = "";
        /**
         * Distinct error codes in first-seen order, capped at 32 by observe.
         */
        LinkedHashSet<String> errors = new LinkedHashSet<String>();
        /**
         * Snapshots marking the start of each connection attempt, capped at 100 by observe.
         */
        JSONArray attempts = new JSONArray();
        /**
         * -1 means no snapshot has been observed yet, which lets a positive first step count as a
         * new attempt.
         */
        int lastStep = -1;
        String lastPhase = "";
    }

    /**
     * Synchronized so two concurrent calls cannot both run the one-time setup. The DiPlayActivity
     * branch runs on every call; the lifecycle registration, worker tasks and timer are set up
     * only on the first call.
     */
    public static synchronized void initialize(Activity activity) {
        if (activity instanceof DiPlayActivity) {
            final DiPlayActivity target = (DiPlayActivity) activity;
            home = new WeakReference<DiPlayActivity>(target);
            // Consume the extra so the requested category is opened only once.
            final int category = target.getIntent()
                    .getIntExtra(EXTRA_CATEGORY, 0);
            if (category != 0) target.getIntent().removeExtra(EXTRA_CATEGORY);
            // Only ids listed in Home.SETTINGS_TITLES trigger a click; the default 0 means no
            // category was requested.
            if (isSettingsCategory(category)) {
                // Posted so the click runs on a later main-loop turn, after this call returns; it
                // is skipped if the activity is finishing or is no longer on the settings page.
                main.post(new Runnable() { @Override public void run() {
                    if (target.isFinishing()
                            || !"settings".equals(target.page)) return;
                    View row = settingsCategoryRow(target, category);
                    if (row != null) row.performClick();
                }});
            }
        }
        // Repeat calls stop here, after updating the home reference and handling a category
        // request.
        if (initialized) {
            attachIndicator(activity);
            return;
        }
        // The application context outlives activities, so keeping it in a static field does not
        // hold on to an activity.
        app = activity.getApplicationContext();
        initialized = true;
        // Track the most recently resumed activity and refresh its indicator.
        ((Application) app).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity a, Bundle b) {}
                    @Override public void onActivityStarted(Activity a) {}
                    @Override public void onActivityResumed(final Activity a) {
                        visible = new WeakReference<Activity>(a);
                        attachIndicator(a);
                    }
                    @Override public void onActivityPaused(Activity a) {}
                    @Override public void onActivityStopped(Activity a) {}
                    @Override public void onActivitySaveInstanceState(
                            Activity a, Bundle b) {}
                    @Override public void onActivityDestroyed(Activity a) {}
                });
        // Queued before the timer, and the timer's first run is one second later, so on the single
        // worker thread recovery and pruning finish before the first tick.
        worker.execute(new Runnable() { @Override public void run() {
            recover();
            prune();
        }});
        // Fixed delay is measured from the end of the previous run, so a slow tick, for example
        // one that waits on a report capture, does not cause runs to pile up.
        worker.scheduleWithFixedDelay(new Runnable() { @Override public void run() {
            try {
                tick();
            } catch (Exception e) {
                // Stop recording on a storage error and keep what was captured.
                Session current = active;
                // Clearing active first stops later ticks from touching the failed session; the
                // summary is then marked interrupted so recover skips it, while retryExports can
                // still pack it because it has a summary and no ZIP.
                active = null;
                notice = "记录因存储异常停止，已保留现有文件，请恢复导出。";
                if (current != null) try {
                    put(current.meta, "status", "interrupted");
                    put(current.meta, "stop_reason", "storage_error");
                    write(new File(current.dir, "summary.json"),
                            current.meta.toString(2));
                } catch (Exception ignored) {}
            }
        }}, 1, 1, TimeUnit.SECONDS);
        // Refreshes the indicator on the visible activity, falling back to the home activity when
        // none has resumed yet.
        main.post(new Runnable() { @Override public void run() {
            Activity current = visible.get();
            if (current == null) current = home.get();
            if (current != null) attachIndicator(current);
        }});
    }

    /**
     * Creates the records folder under internal files on each call; the mkdirs result is ignored,
     * so a failure only shows when files inside are opened.
     */
    static File root() {
        File dir = new File(app.getFilesDir(), "carup-diagnostics");
        dir.mkdirs();
        return dir;
    }

    /**
     * Archives live in a subfolder of root named exports, which is why every folder scan skips
     * that name.
     */
    static File exports() {
        File dir = new File(root(), "exports");
        dir.mkdirs();
        return dir;
    }

    /**
     * Maps null to JSONObject.NULL so the key is still written; JSONException, which org.json
     * throws for example for a NaN double, is swallowed so callers need no try block.
     */
    static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {}
    }

    /**
     * Uses the device's default time zone; Locale.US keeps ASCII digits regardless of the device
     * language, so the stamp is safe inside file names.
     */
    static String stamp(long time) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(new java.util.Date(time));
    }

    /**
     * Reads at most max bytes: each read asks only for the room left, so the buffer never grows
     * past max, and the loop also stops at end of file. With max 0 the first read requests 0
     * bytes, returns 0 and an empty string results; a multi-byte character cut at the limit
     * decodes as a replacement character.
     */
    static String read(File file, int max) throws IOException {
        FileInputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer, 0,
                    Math.min(buffer.length, max - output.size()))) > 0) {
                output.write(buffer, 0, count);
                if (output.size() >= max) break;
            }
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    /**
     * Writes to a sibling named with .tmp, syncs it to disk, then renames it onto the target, so
     * summary.json is only replaced by a fully written copy. If the rename fails the .tmp stays
     * behind and IOException is thrown; pack skips such leftovers.
     */
    static void write(File file, String value) throws IOException {
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        FileOutputStream output = new FileOutputStream(temporary);
        try {
            output.write(value.getBytes("UTF-8"));
            output.getFD().sync();
        } finally {
            output.close();
        }
        if (!temporary.renameTo(file)) throw new IOException("Cannot commit file");
    }

    /**
     * Recursive byte total of a file or folder; a folder that cannot be listed counts as 0.
     */
    static long size(File file) {
        if (file.isFile()) return file.length();
        File[] children = file.listFiles();
        long total = 0;
        if (children != null) for (File child : children) total += size(child);
        return total;
    }

    /**
     * Depth-first so children are removed before their folder, since a non-empty folder cannot be
     * deleted; individual failures are ignored.
     */
    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /**
     * Collects string preference values whose key contains one of the listed words, ignoring case,
     * from three preference files, so redact can mask those exact values. For example a key
     * wifi_password matches pass, but a number stored under it is skipped. The preferences are
     * read again on every call.
     */
    static Collection<String> secrets() {
        ArrayList<String> values = new ArrayList<String>();
        for (String name : new String[] {
                "xcertplay_airplay", "diplay", "free_auto_last_iphone"}) {
            for (Map.Entry<String, ?> item : app.getSharedPreferences(
                    name, Context.MODE_PRIVATE).getAll().entrySet()) {
                if (item.getValue() instanceof String && item.getKey()
                        .toLowerCase(Locale.US).matches(
                                ".*(pass|ssid|token|secret|name|address|mac|device_id|serial|account).*")) {
                    values.add((String) item.getValue());
                }
            }
        }
        return values;
    }

    /**
     * Applies two scrubbing passes in order, first DiagnosticRedactor and then DiagnosticPolicy,
     * with the same value list. Any Throwable, including a class that fails to load, replaces the
     * whole text with a placeholder naming the error, so unscrubbed text is not returned when
     * scrubbing fails.
     */
    static String redact(String value) {
        ArrayList<String> secretList = new ArrayList<String>(secrets());
        try {
            return DiagnosticPolicy.scrub(
                    DiagnosticRedactor.INSTANCE.scrubReport(value, secretList, false),
                    secretList);
        } catch (Throwable e) {
            return "[内容未保存：脱敏组件不可用 / " + e.getClass().getSimpleName() + "]";
        }
    }

    /**
     * Reads a public field by name through reflection; any failure, including a missing field or a
     * null owner, yields null, so snapshot ends up with missing keys instead of throwing.
     */
    static Object field(Object owner, String name) {
        try {
            return owner.getClass().getField(name).get(owner);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same for a public static field of a class looked up by name; null if the class or field is
     * absent.
     */
    static Object staticField(String className, String name) {
        try {
            return Class.forName(className).getField(name).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a JSON view of the current connection from public fields read by reflection. Numbers
     * and booleans are copied as they are; text fields pass through DiagnosticPolicy.token first.
     * Without the progress state only state_available false is returned.
     */
    static JSONObject snapshot() {
        JSONObject output = new JSONObject();
        Object progress = staticField("com.evvelin.xcertplay.ConnectionProgress", "state");
        if (progress == null) {
            put(output, "state_available", false);
            return output;
        }
        put(output, "state_available", true);
        for (String name : new String[] {
                "step", "wireless", "automatic", "fps", "hevc", "connectedAt",
                "startedAt", "stepSince", "waited"
        }) {
            Object value = field(progress, name);
            // Other types, including null, are dropped so only scalar values reach the record.
            if (value instanceof Number || value instanceof Boolean) {
                put(output, name, value);
            }
        }
        for (String name : new String[] {
                "phase", "route", "waitReason", "errorCode"
        }) {
            put(output, name, DiagnosticPolicy.token(field(progress, name)));
        }
        Object picture = field(progress, "picture");
        if (picture != null) {
            put(output, "video_received", Boolean.TRUE.equals(field(picture, "dataSeen")));
            put(output, "picture_error", DiagnosticPolicy.token(field(picture, "failedCode")));
        }
        // Only frame and byte counters are read, never frame content.
        Object liveReference = staticField("com.evvelin.xcertplay.HostLaunch", "live");
        // live is held in a WeakReference; a cleared reference or a value of another type leaves
        // holder null and the frame keys absent.
        Object live = liveReference instanceof WeakReference
                ? ((WeakReference<?>) liveReference).get() : null;
        Object holder = null;
        if (live != null) {
            Object sink = field(live, "sink");
            if (sink != null) holder = field(sink, "mainPicture");
        }
        if (holder != null) {
            put(output, "first_frame", Boolean.TRUE.equals(field(holder, "rendered")));
            Object bytes = field(holder, "bytes");
            if (bytes instanceof AtomicLong) {
                put(output, "video_bytes", ((AtomicLong) bytes).get());
            }
        }
        // video_received is recomputed from all three signals; missing keys read as false or 0
        // through optBoolean and optLong.
        put(output, "video_received", DiagnosticEvidence.videoReceived(
                output.optBoolean("video_received"), output.optBoolean("first_frame"),
                output.optLong("video_bytes")));
        return output;
    }

    /**
     * Starting summary contents: schema, id, the status recording that recover looks for, the
     * default problem type other, app and device facts, selected settings and the stored phone
     * model and version. A failed package lookup only omits the two version keys.
     */
    static JSONObject metadata(String id, long wall) {
        JSONObject output = new JSONObject();
        put(output, "schema_version", 1);
        put(output, "diagnostic_id", id);
        put(output, "started_at", wall);
        put(output, "status", "recording");
        put(output, "problem_type", "other");
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            put(output, "app_version", info.versionName);
            put(output, "app_code", info.versionCode);
        } catch (Exception ignored) {}
        put(output, "manufacturer", Build.MANUFACTURER);
        put(output, "model", Build.MODEL);
        put(output, "android_version", Build.VERSION.RELEASE);
        put(output, "android_api", Build.VERSION.SDK_INT);
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        put(output, "screen_width", display.widthPixels);
        put(output, "screen_height", display.heightPixels);

        SharedPreferences airplay = app.getSharedPreferences(
                "xcertplay_airplay", Context.MODE_PRIVATE);
        JSONObject settings = new JSONObject();
        for (String key : new String[] {
                "wireless_enabled", "wireless_hotspot_mode",
                "wireless_hotspot_auto_select", "right_hand_drive",
                "hevc_enabled", "display_fps_mode", "display_scale_tenths",
                "media_buffer_ms", "carup_video_auto", "hide_top_bar",
                "hide_bottom_bar"
        }) {
            // Keys that are absent or hold another type are left out of settings.
            Object value = airplay.getAll().get(key);
            if (value instanceof Boolean || value instanceof Number) {
                put(settings, key, value);
            } else if (value instanceof String) {
                put(settings, key, DiagnosticPolicy.token(value));
            }
        }
        put(output, "settings", settings);

        SharedPreferences carup = app.getSharedPreferences(
                "free_auto_last_iphone", Context.MODE_PRIVATE);
        // Stored as iphone_model and iphone_ios; a missing preference passes null to token.
        for (String key : new String[] {"model", "ios"}) {
            put(output, "iphone_" + key,
                    DiagnosticPolicy.token(carup.getString(key, null)));
        }
        put(output, "privacy", "No screen, audio, phone serial, full network identifiers or credentials collected. Reports are redacted on device. User-entered description is included after redaction.");
        return output;
    }

    /**
     * Appends one JSON line to events.jsonl and syncs it; each call opens the file in append mode,
     * so a session's events accumulate in call order. elapsed_ms cannot go below 0.
     */
    static void event(Session session, String type, JSONObject state)
            throws IOException {
        JSONObject output = new JSONObject();
        put(output, "at_ms", System.currentTimeMillis());
        put(output, "elapsed_ms", Math.max(0, SystemClock.elapsedRealtime() - session.start));
        put(output, "type", type);
        put(output, "state", state);
        FileOutputStream stream = new FileOutputStream(new File(session.dir, "events.jsonl"), true);
        try {
            stream.write((output.toString() + "\n").getBytes("UTF-8"));
            stream.getFD().sync();
        } finally {
            stream.close();
        }
    }

    /**
     * Folds a snapshot into the summary: max_step keeps the highest step seen, and ever_connected,
     * video_received and first_frame stay true once any snapshot showed them.
     */
    static void observe(Session session, JSONObject state) {
        put(session.meta, "max_step", Math.max(
                session.meta.optInt("max_step"), state.optInt("step")));
        put(session.meta, "ever_connected",
                session.meta.optBoolean("ever_connected")
                        || "CONNECTED".equals(state.optString("phase")));
        put(session.meta, "video_received",
                session.meta.optBoolean("video_received")
                        || DiagnosticEvidence.videoReceived(
                                state.optBoolean("video_received"),
                                state.optBoolean("first_frame"),
                                state.optLong("video_bytes")));
        put(session.meta, "first_frame",
                session.meta.optBoolean("first_frame")
                        || state.optBoolean("first_frame"));
        for (String name : new String[]{"errorCode", "picture_error"}) {
            // Absent keys read as unknown and are skipped; duplicates collapse in the set, and
            // once 32 distinct codes are held new ones are ignored.
            String value = state.optString(name, "unknown");
            if (!"unknown".equals(value) && session.errors.size() < 32) {
                session.errors.add(value);
            }
        }
        int step = state.optInt("step", 0);
        String phase = state.optString("phase");
        // A new attempt starts when the step goes back or a new connection
        // phase begins; at most 100 attempts are kept.
        boolean progressed = (session.lastStep < 0 && step > 0)
                || step < session.lastStep
                || ("CONNECTING".equals(phase) && !phase.equals(session.lastPhase));
        // Example with steps 2, 3, 1, 1 and no CONNECTING phase: the first 2 counts because
        // lastStep is -1, 3 does not, the first 1 counts because it fell below 3, and the repeated
        // 1 does not. A first step of 0 never counts by itself.
        if (progressed && session.attempts.length() < 100) {
            session.attempts.put(state);
        }
        // Updated on every call, counted or not, so the next comparison is against this snapshot.
        session.lastStep = step;
        session.lastPhase = phase;
        put(session.meta, "errors", new JSONArray(session.errors));
        put(session.meta, "attempts", session.attempts);
    }

    /**
     * Records a snapshot only when its JSON text differs from the last recorded one or 15000 ms
     * have passed since the last record: unchanged state 14 s after the last record is skipped, at
     * 15 s it is written as a heartbeat. The limit check runs on every tick.
     */
    static void tick() throws Exception {
        Session session = active;
        if (session == null) return;
        JSONObject state = snapshot();
        String value = state.toString();
        long elapsed = SystemClock.elapsedRealtime() - session.start;
        if (!value.equals(session.previous) || elapsed - session.heartbeat >= 15000) {
            event(session, "connection_state", state);
            session.previous = value;
            session.heartbeat = elapsed;
            session.last = state;
            observe(session, state);
            put(session.meta, "last_state", state);
            put(session.meta, "elapsed_ms", elapsed);
            put(session.meta, "errors", new JSONArray(session.errors));
            put(session.meta, "attempts", session.attempts);
            write(new File(session.dir, "summary.json"), session.meta.toString(2));
        }
        if (DiagnosticPolicy.shouldStop(elapsed, size(session.dir))) {
            // The reason is time_limit once 600000 ms (10 minutes) have elapsed, otherwise
            // size_limit; finishInternal clears active, so the next tick returns early.
            finishInternal(elapsed >= 600000 ? "time_limit" : "size_limit");
        }
    }

    /**
     * Ignored while recording or while another operation runs. The worker creates the folder,
     * writes the first summary and a started event, publishes the session, captures the opening
     * report and trims records; then the main thread refreshes the indicator and, if recording
     * began, closes the calling activity and returns to the home page.
     */
    public static void start(final Activity activity) {
        if (active != null || busy) return;
        busy = true;
        worker.execute(new Runnable() { @Override public void run() {
            try {
                Session session = new Session();
                session.wall = System.currentTimeMillis();
                session.start = SystemClock.elapsedRealtime();
                // The id is CU-, the local start stamp and the first eight hex characters of a
                // random UUID in upper case; it also names the session folder and its ZIP.
                session.id = "CU-" + stamp(session.wall) + "-" +
                        UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US);
                session.dir = new File(root(), session.id);
                // mkdirs returns false when the folder already exists, so an id collision aborts
                // the start instead of mixing two sessions' files.
                if (!session.dir.mkdirs()) throw new IOException("Cannot create recording");
                session.meta = metadata(session.id, session.wall);
                session.last = snapshot();
                observe(session, session.last);
                session.previous = session.last.toString();
                put(session.meta, "last_state", session.last);
                write(new File(session.dir, "summary.json"), session.meta.toString(2));
                event(session, "diagnostic_started", session.last);
                // active is set only after the summary and first event are on disk, so the first
                // tick finds both files.
                active = session;
                notice = "";
                // Captured after active is set; ticks queued behind this task on the single worker
                // wait until it finishes, which can take up to the 8000 ms capture timeout.
                captureReport(session, "report-start.txt");
                prune();
            } catch (Exception e) {
                // A failure leaves active null, so the main-thread step below only refreshes the
                // indicator.
                notice = "无法开始诊断：" + e.getClass().getSimpleName();
            } finally { busy = false; main.post(new Runnable() { @Override public void run() {
                attachIndicator(activity);
                if (active != null) {
                    activity.finish();
                    DiPlayActivity diPlay = home.get();
                    if (diPlay != null && !diPlay.isFinishing()) diPlay.go("home");
                    else QuietPages.open(activity, Detection.mainIntent(activity, "home"));
                }
            }});}
        }});
    }

    /** Returns a bounded tail of an app log file, starting at a full line. */
    static String recentLog(String name, int limit) {
        File file = new File(new File(app.getFilesDir(), "logs"), name);
        if (!file.isFile()) return "";
        try {
            java.io.RandomAccessFile reader = new java.io.RandomAccessFile(file, "r");
            try {
                long length = reader.length();
                // Example: a 200000-byte log with limit 160000 is read from offset 40000 and its
                // partial first line dropped; a shorter log is read whole and kept intact. The int
                // cast is applied only after bounding by limit.
                int count = (int) Math.min(length, limit);
                byte[] bytes = new byte[count];
                reader.seek(length - count);
                reader.readFully(bytes);
                String text = new String(bytes, "UTF-8");
                if (length > count) {
                    int lineBreak = text.indexOf('\n');
                    if (lineBreak >= 0) text = text.substring(lineBreak + 1);
                }
                return "\n--- " + name + " (bounded recent app log) ---\n" + text;
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // A read error becomes a marker line so the report is still produced.
            return "\n--- " + name + " unavailable: "
                    + e.getClass().getSimpleName() + " ---\n";
        }
    }

    /**
     * Plain-text report built without the home activity: version from the summary, device, a fresh
     * snapshot, the stored settings and the tails of two log files of up to 80000 and 160000
     * bytes. Callers redact and bound it before writing.
     */
    static String fallbackReport(Session session, String whyUnavailable) {
        return "CarUp " + session.meta.optString("app_version") + " / "
                + session.meta.optInt("app_code") + " diagnostic report\n"
                + "Detailed report: " + whyUnavailable + "; structured events and this bounded fallback remain available.\n"
                + "Android " + Build.VERSION.RELEASE + " / API " + Build.VERSION.SDK_INT + "\n"
                + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "Captured at wall ms: " + System.currentTimeMillis() + "\n"
                + "Current connection: " + snapshot() + "\n"
                + "Settings: " + session.meta.optJSONObject("settings") + "\n"
                + recentLog("previous.log", 80000)
                + recentLog("renbedor.log", 160000);
    }

    /**
     * Writes the report file twice: first a redacted fallback, then the detailed report or a
     * fallback naming why it was unavailable. The status per file name goes into report_status in
     * meta, which reaches disk with the next summary write by the caller.
     */
    static void captureReport(final Session session, String target) {
        // Write a fallback report first so the file exists even if the
        // detailed capture fails.
        try {
            write(new File(session.dir, target), DiagnosticEvidence.boundedReport(
                    redact(fallbackReport(session, "pending")), 600000));
        } catch (IOException e) {
            put(session.meta, "report_warning", e.getClass().getSimpleName());
            // If even the fallback cannot be written, the detailed capture is not attempted.
            return;
        }
        // Detailed report from the home activity, bounded by an 8 s timeout.
        String status; String content;
        try {
            // The callable reads home when it runs; a null result, when the home activity is gone,
            // leads to the home_unavailable fallback.
            content = reports.capture(new Callable<String>() {
                @Override public String call() {
                    DiPlayActivity target = home.get();
                    return target == null ? null : target.buildDiagnosticReportText(app);
                }}, 8000);
            if (content == null) {
                status = "home_unavailable";
                content = fallbackReport(session, "home_unavailable");
            } else status = "complete";
        } catch (Exception e) {
            // Any exception from capture is recorded by its simple class name as both the file's
            // status and the report warning.
            status = e.getClass().getSimpleName();
            put(session.meta, "report_warning", status);
            content = fallbackReport(session, status);
        }
        JSONObject statuses = session.meta.optJSONObject("report_status");
        if (statuses == null) {
            statuses = new JSONObject();
            put(session.meta, "report_status", statuses);
        }
        put(statuses, target, status);
        // Redact the report before committing it.
        try {
            // If this second write fails, the fallback from the first write stays in the file,
            // because write only replaces it on a successful rename.
            write(new File(session.dir, target), DiagnosticEvidence.boundedReport(
                    redact(content), 600000));
        } catch (IOException e) {
            put(session.meta, "report_warning", e.getClass().getSimpleName());
        }
    }

    /**
     * Runs only on the worker. Clears active before any I/O so ticks stop even if saving fails,
     * then records a final snapshot and event, captures the closing report, marks the summary
     * saved and packs the ZIP. On failure a retry notice is set and the exception rethrown; a
     * summary still marked recording is later handled by recover, and a saved one without a ZIP by
     * retryExports.
     */
    static void finishInternal(String reason) throws Exception {
        Session session = active;
        if (session == null) return;
        active = null;
        try {
        JSONObject state = snapshot();
        long wall = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime() - session.start;
        observe(session, state);
        event(session, "diagnostic_stopped", state);
        captureReport(session, "report-end.txt");
        put(session.meta, "status", "saved");
        put(session.meta, "stop_reason", reason);
        put(session.meta, "ended_at", wall);
        put(session.meta, "elapsed_ms", elapsed);
        put(session.meta, "last_state", state);
        put(session.meta, "errors", new JSONArray(session.errors));
        put(session.meta, "attempts", session.attempts);
        write(new File(session.dir, "summary.json"), session.meta.toString(2));
        pack(session.dir);
        notice = "诊断已结束并保存，打开问题诊断可分享。";
        } catch (Exception e) {
            notice = "诊断记录已保留，导出失败，可再次尝试。"; throw e;
        }
        // Reached only on success; finish() refreshes the indicator in either case.
        main.post(new Runnable() { @Override public void run() {
            Activity current = visible.get();
            if (current != null) attachIndicator(current);
        }});
    }

    /**
     * Queues a user_finished stop; nothing happens while busy, and finishInternal returns early
     * when no session is active. Errors are swallowed because finishInternal has already set the
     * notice.
     */
    public static void finish() {
        if (busy) return;
        busy = true;
        worker.execute(new Runnable() { @Override public void run() {
            try {
                finishInternal("user_finished");
            } catch (Exception ignored) {
            } finally { busy = false; main.post(new Runnable() { @Override public void run() {
                Activity current = visible.get();
                if (current != null) attachIndicator(current);
            }});}
        }});
    }

    /**
     * Recovers interrupted records first, then packs each session folder that has a summary but no
     * ZIP, skipping exports and the active folder. One failure ends the loop, so later folders
     * wait for the next retry.
     */
    public static void retryExports() {
        if (busy) return;
        busy = true;
        worker.execute(new Runnable() { @Override public void run() {
            try {
                recover();
                File[] directories = root().listFiles();
                if (directories != null) for (File directory : directories) {
                    if (directory.isDirectory() && !directory.getName().equals("exports") &&
                            (active == null || !active.dir.equals(directory)) &&
                            new File(directory, "summary.json").isFile() &&
                            !new File(exports(), directory.getName() + ".zip").exists()) {
                        pack(directory);
                    }
                }
                notice = "可恢复的记录已导出。";
            } catch (Exception e) {
                notice = "导出未完成，原始记录仍保留，请检查存储空间后重试。";
            } finally { busy = false; }
        }});
    }

    /**
     * Marks each non-active folder whose summary still says recording as interrupted and packs it.
     * Folders without a summary or with another status are skipped; a failure on one folder sets a
     * notice and the loop moves on.
     */
    static void recover() {
        File[] directories = root().listFiles();
        if (directories == null) return;
        for (File directory : directories) {
            if (!directory.isDirectory() || directory.getName().equals("exports") ||
                    (active != null && active.dir.equals(directory))) continue;
            try {
                File summary = new File(directory, "summary.json");
                if (!summary.isFile()) continue;
                JSONObject meta = new JSONObject(read(summary, 200000));
                if (!"recording".equals(meta.optString("status"))) continue;
                put(meta, "status", "interrupted");
                put(meta, "stop_reason", "process_interrupted");
                put(meta, "recovered_at", System.currentTimeMillis());
                write(summary, meta.toString(2));
                pack(directory);
                notice = "发现上次未完成的诊断，已恢复，可导出反馈。";
            } catch (Exception e) {
                notice = "上次诊断记录已保留，请重试导出。";
            }
        }
    }

    /**
     * Adds up to three redacted crash logs, each capped at 65536 bytes, writes a README from the
     * summary, zips every committed file in the folder into a .zip.tmp and renames it, so
     * archives() never lists a half-written ZIP. It ends with prune, which may delete older
     * folders and archives.
     */
    static void pack(File directory) throws Exception {
        File summary = new File(directory, "summary.json");
        JSONObject meta = new JSONObject(read(summary, 200000));
        File[] logs = new File(app.getFilesDir(), "logs").listFiles();
        int crashes = 0;
        if (logs != null) for (File log : logs) {
            if (log.isFile() && log.getName().startsWith("crash-") && crashes < 3 &&
                    log.lastModified() >= meta.optLong("started_at")) {
                write(new File(directory, "crash-" + crashes + ".txt"), redact(read(log, 65536)));
                crashes++;
            }
        }
        String text = "CarUp 问题诊断\n" +
                "编号：" + meta.optString("diagnostic_id") + "\n" +
                "版本：" + meta.optString("app_version") + " / " + meta.optInt("app_code") + "\n" +
                "设备：" + meta.optString("manufacturer") + " " + meta.optString("model") + "\n" +
                "问题：" + meta.optString("problem_type") + "\n" +
                "描述：" + meta.optString("description") + "\n" +
                "停止原因：" + meta.optString("stop_reason") + "\n" +
                "最后状态：" + meta.optJSONObject("last_state") + "\n" +
                "错误码：" + meta.optJSONArray("errors") + "\n\n" +
                "请将本 ZIP 文件发给企业微信客服，附上问题发生时间；画面或声音异常可另附照片、视频。\n";
        write(new File(directory, "README.txt"), text);
        File zip = new File(exports(), directory.getName() + ".zip");
        File temporary = new File(exports(), directory.getName() + ".zip.tmp");
        ZipOutputStream output = new ZipOutputStream(new FileOutputStream(temporary));
        try {
            for (File file : directory.listFiles()) {
                // Skip uncommitted temporary files.
                if (!file.isFile() || file.getName().endsWith(".tmp")) continue;
                output.putNextEntry(new ZipEntry(file.getName()));
                FileInputStream input = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                } finally {
                    input.close();
                }
                output.closeEntry();
            }
        } finally {
            output.close();
        }
        // A failed rename leaves the .zip.tmp file, which archives() ignores because the name does
        // not end in .zip.
        if (!temporary.renameTo(zip)) throw new IOException("Cannot finish ZIP");
        prune();
    }

    /**
     * Finds the session folder from the ZIP name, stores the category from
     * DiagnosticPolicy.category and the redacted description in the summary, then repacks so the
     * README and ZIP carry them. Dropped while busy.
     */
    public static void update(final File zip, final String problem, final String description) {
        if (busy) return;
        busy = true;
        worker.execute(new Runnable() { @Override public void run() {
            try {
                // Example: CU-X.zip maps to the folder root/CU-X; only a trailing .zip is removed.
                File directory = new File(root(), zip.getName().replaceFirst("\\.zip$", ""));
                File summary = new File(directory, "summary.json");
                JSONObject meta = new JSONObject(read(summary, 200000));
                put(meta, "problem_type", DiagnosticPolicy.category(problem));
                put(meta, "description", redact(description));
                write(summary, meta.toString(2));
                pack(directory);
                notice = "问题描述已保存。";
            } catch (Exception e) {
                notice = "保存失败，原诊断包仍保留。";
            } finally { busy = false; }
        }});
    }

    /**
     * ZIP files in exports, newest modification time first; an empty array if the folder cannot be
     * listed.
     */
    public static File[] archives() {
        File[] files = exports().listFiles(new FilenameFilter() { @Override public boolean accept(File directory, String name) { return name.endsWith(".zip"); }});
        if (files == null) return new File[0];
        java.util.Arrays.sort(files, new java.util.Comparator<File>() { @Override public int compare(File a, File b) { return b.lastModified() > a.lastModified() ? 1 : (b.lastModified() == a.lastModified() ? 0 : -1); }});
        return files;
    }

    /**
     * Keeps the five newest archives and deletes the rest with their session folders, removes
     * files under the cache folder update/diagnostics whose names match no remaining archive, then
     * deletes all but the five newest session folders other than exports and the active one.
     */
    static void prune() {
        File[] archives = archives();
        for (int index = 5; index < archives.length; index++) {
            String id = archives[index].getName().replaceFirst("\\.zip$", "");
            archives[index].delete();
            delete(new File(root(), id));
        }
        java.util.HashSet<String> published = new java.util.HashSet<String>();
        // Listed again after deletion so published holds only the surviving archive names.
        for (File archive : archives()) published.add(archive.getName());
        File[] stale = new File(app.getCacheDir(), "update/diagnostics").listFiles();
        if (stale != null) for (File file : stale) {
            if (file.isFile() && !published.contains(file.getName())) file.delete();
        }
        File[] directories = root().listFiles();
        if (directories == null) return;
        ArrayList<File> candidates = new ArrayList<File>();
        for (File directory : directories) {
            if (directory.isDirectory() && !"exports".equals(directory.getName()) &&
                    (active == null || !active.dir.equals(directory))) candidates.add(directory);
        }
        java.util.Collections.sort(candidates, new java.util.Comparator<File>() {
            @Override public int compare(File a, File b) {
                return b.lastModified() > a.lastModified() ? 1 :
                        (b.lastModified() == a.lastModified() ? 0 : -1);
            }});
        // Order is by folder modification time; with seven candidates the two oldest are removed.
        for (int index = 5; index < candidates.size(); index++) delete(candidates.get(index));
    }

    /**
     * Called on resume, after session changes and on repeat initialize; when the window holds no
     * view tagged carup-diagnostic-indicator it changes nothing.
     */
    static void attachIndicator(Activity activity) {
        // Remove any previously attached indicator view from the window.
        View indicator = activity.getWindow().getDecorView().findViewWithTag(
                "carup-diagnostic-indicator");
        if (indicator != null && indicator.getParent() instanceof ViewGroup) {
            ((ViewGroup) indicator.getParent()).removeView(indicator);
        }
    }

    /** Adds the diagnostics entry below the location row of the settings list. */
    public static void addSettingsEntry(final DiPlayActivity activity, View content) {
        // The tag check means repeated calls on the same content add only one row.
        if (Home.findTag(content, "carup-diagnostic-entry") != null) return;
        ArrayList<TextView> labels = new ArrayList<TextView>();
        Home.collectExactText(content, activity.getString(R.string.location), labels);
        for (TextView label : labels) {
            if (!(label.getParent() instanceof LinearLayout)) continue;
            LinearLayout source = (LinearLayout) label.getParent();
            // The anchor must be a clickable LinearLayout whose content description equals the
            // location text and whose parent is a LinearLayout; labels failing any check are
            // skipped.
            if (!source.isClickable() || !activity.getString(R.string.location)
                    .contentEquals(source.getContentDescription() == null
                            ? "" : source.getContentDescription()) ||
                    !(source.getParent() instanceof LinearLayout)) continue;
            LinearLayout list = (LinearLayout) source.getParent();
            int color = UiAppearance.color(activity, 0xFF63666C);
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinimumHeight(Home.d(activity, 50.0F));
            row.setPadding(source.getPaddingLeft(), source.getPaddingTop(),
                    source.getPaddingRight(), source.getPaddingBottom());
            // Borrows the background of the first visible clickable row that has a text child in
            // the accent color, as a new drawable from its constant state, mutated so later
            // changes to it do not affect the source row.
            for (int index = 0; index < list.getChildCount(); index++) {
                View candidate = list.getChildAt(index);
                if (!(candidate instanceof LinearLayout) ||
                        !candidate.isClickable() || candidate.getVisibility() != View.VISIBLE) continue;
                LinearLayout candidateRow = (LinearLayout) candidate;
                boolean accent = false;
                for (int item = 0; item < candidateRow.getChildCount(); item++) {
                    if (candidateRow.getChildAt(item) instanceof TextView &&
                            ((TextView) candidateRow.getChildAt(item)).getCurrentTextColor() == color)
                        accent = true;
                }
                if (accent && candidate.getBackground() != null &&
                        candidate.getBackground().getConstantState() != null) {
                    row.setBackgroundDrawable(candidate.getBackground()
                            .getConstantState().newDrawable(activity.getResources()).mutate());
                    break;
                }
            }
            // Tinted diagnostics icon, hidden from accessibility.
            android.widget.ImageView icon = new android.widget.ImageView(activity);
            icon.setImageResource(R.drawable.ic_dp_diagnostics);
            icon.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            icon.setFocusable(false);
            icon.setClickable(false);
            // setImportantForAccessibility exists only from API 16.
            if (Build.VERSION.SDK_INT >= 16) {
                icon.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                    Home.d(activity, 28.0F), Home.d(activity, 22.0F));
            iconLp.rightMargin = Home.d(activity, 12.0F);
            row.addView(icon, iconLp);
            FitText title = new FitText(activity, 2, 11.0F);
            activity.styled(16, color, title, "问题诊断与反馈", false);
            title.setMaxLines(2);
            row.addView(title, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.setTag("carup-diagnostic-entry");
            row.setContentDescription("问题诊断与反馈");
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Diagnostics.show(activity);
                }
            });
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = Home.d(activity, 4.0F);
            // Inserted directly after the anchor row; the method returns after the first
            // insertion.
            list.addView(row, list.indexOfChild(source) + 1, rowLp);
            return;
        }
    }

    private static final String EXTRA_CATEGORY =
            "carup.diagnostic.category";

    /**
     * True only for ids listed in Home.SETTINGS_TITLES, so an absent extra, read as 0, is rejected
     * unless 0 is listed.
     */
    static boolean isSettingsCategory(int title) {
        for (int category : Home.SETTINGS_TITLES) {
            if (category == title) return true;
        }
        return false;
    }

    /**
     * Finds the clickable LinearLayout that holds a label with exactly the title's text and has
     * the same content description; null when the current screen does not show it.
     */
    static LinearLayout settingsCategoryRow(
            DiPlayActivity activity,
            int title) {
        ArrayList<TextView> labels =
                new ArrayList<TextView>();
        String text = activity.getString(title);
        Home.collectExactText(activity.findViewById(
                android.R.id.content), text, labels);
        for (TextView label : labels) {
            if (label.getParent() instanceof LinearLayout) {
                LinearLayout box =
                        (LinearLayout) label.getParent();
                if (box.isClickable() && text.contentEquals(
                        box.getContentDescription() == null
                                ? "" : box.getContentDescription())) {
                    return box;
                }
            }
        }
        return null;
    }

    /**
     * Pairs with initialize: the extra set here is read, removed and turned into a click on the
     * matching row once the main activity initializes on its settings page.
     */
    static void openSettingsCategory(
            Activity activity,
            int title) {
        // Reopen the main activity on the settings page with the category to select.
        Intent target = Detection.mainIntent(activity, "settings");
        target.putExtra(EXTRA_CATEGORY, title);
        QuietPages.open(activity, target);
        activity.finish();
    }

    /**
     * Returns the home activity to the settings page, then opens the
     * diagnostics activity over it.
     */
    public static void show(Activity activity) {
        // Skipped when already inside the diagnostics activity, so a second copy is not opened on
        // top of it.
        if (activity instanceof DiagnosticsActivity) return;
        DiPlayActivity diPlay = home.get();
        if (diPlay != null && !diPlay.isFinishing() &&
                !"settings".equals(diPlay.page)) {
            diPlay.go("settings");
        }
        QuietPages.open(activity,
                new Intent(activity, DiagnosticsActivity.class));
    }

}
