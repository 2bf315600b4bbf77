/*
 * Builds the diagnostics screen in code and keeps it in step with the shared state in Diagnostics:
 * the active session, the busy flag, the notice text and the archive files. refresh() repaints
 * that state. It runs once at the end of onCreate, after each button action, and every second
 * through the refresh runnable, which onResume starts and onPause removes. The archive rows are
 * rebuilt only when their name-and-timestamp signature in shown changes. Each row hands its file
 * either to describe(), which passes the chosen problem and text to Diagnostics.update, or to
 * share(), which copies the file to the cache and sends it through a chooser.
 */
package com.renbedor.v11;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The diagnostics screen: starts or finishes a recording, lists the saved archives, lets the user
 * pick the problem and describe it, retries unfinished exports and shares an archive.
 */
public final class DiagnosticsActivity extends Activity {
    /**
     * Bound to the main looper, so the ticks run on the UI thread and may touch the views.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    LinearLayout list;
    TextView state;
    TextView record;
    TextView notice;
    /** The archive names shown, so the list is rebuilt only when it changed. */
    String shown = "";

    /** Refreshes the recording state and the notice every second while resumed. */
    final Runnable refresh = new Runnable() {
        @Override public void run() {
            // Resolves to the activity's refresh(), because Runnable has no method of that name.
            refresh();
            // The runnable posts itself again, so the tick keeps going until onPause removes it.
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuietPages.enter(this);
        // Called before the first refresh() at the end of onCreate reads Diagnostics' state.
        Diagnostics.initialize(this);
        Home.colors(this);
        LinearLayout root = Home.col(this);
        int pad = Home.d(this, 24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(UiAppearance.color(this, -919553));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // Width 0 with weight 1 lets the title take all the spare width, which keeps the Back
        // button at the right edge.
        top.addView(Home.text(this, Home.lang(this, "问题诊断与反馈", "Diagnostics and feedback"),
                22f, Home.TEXT, true), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(action(Home.lang(this, "返回", "Back"), new View.OnClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        }));
        root.addView(top);

        root.addView(spaced(Home.text(this, Home.lang(this,
                "开始记录后请重现问题，然后结束记录。记录最长 10 分钟，只保存连接状态、错误码和脱敏后的日志，不含画面、声音或账号信息。",
                "Start a recording, make the problem happen, then finish it. A recording stops after 10 minutes; it keeps connection states, error codes and redacted logs, never the picture, sound or accounts."),
                14f, Home.MUTED, false)));

        LinearLayout controls = new LinearLayout(this);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        // Starts empty; refresh() fills in the recording time or the idle state.
        state = Home.text(this, "", 16f, Home.TEXT, true);
        controls.addView(state, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The label is set by refresh(). A click finishes the active session if there is one and
        // starts a new one otherwise, then refreshes at once instead of waiting up to a second for
        // the next tick.
        record = action("", new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (Diagnostics.active != null) Diagnostics.finish();
                else Diagnostics.start(DiagnosticsActivity.this);
                refresh();
            }
        });
        controls.addView(record);
        controls.addView(action(Home.lang(this, "重新导出", "Retry exports"), new View.OnClickListener() {
            @Override public void onClick(View view) {
                Diagnostics.retryExports();
                refresh();
            }
        }));
        root.addView(spaced(controls));
        // refresh() hides this view whenever Diagnostics.notice is empty.
        notice = Home.text(this, "", 14f, Home.BLUE, false);
        root.addView(spaced(notice));

        root.addView(spaced(Home.text(this, Home.lang(this, "诊断包", "Saved recordings"),
                18f, Home.TEXT, true)));
        list = Home.col(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        // Height 0 with weight 1 gives the scroll view whatever height the column has left, so
        // only the archive list scrolls and the controls above it stay in place.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Paints the first state before onResume's tick begins.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing the runnable before posting it means repeated resumes never queue a second
        // one-second chain.
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticks while the screen is not in the foreground.
        handler.removeCallbacks(refresh);
    }

    /**
     * Replaces any layout params the view already has with full width and a 12 dp top margin, so
     * callers pass views whose params they do not need.
     */
    View spaced(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = Home.d(this, 12);
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Builds a clickable TextView that acts as a button: at least 48 dp tall, with an 8 dp left
     * margin that separates it from its neighbour in a row.
     */
    TextView action(String label, View.OnClickListener listener) {
        TextView button = Home.text(this, label, 15f, Home.BLUE, true);
        button.setGravity(Gravity.CENTER);
        button.setMinimumHeight(Home.d(this, 48));
        button.setPadding(Home.d(this, 16), 0, Home.d(this, 16), 0);
        button.setBackgroundDrawable(Home.bg(this, -1, 12));
        button.setClickable(true);
        button.setFocusable(true);
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Home.d(this, 8);
        button.setLayoutParams(params);
        return button;
    }

    /** Shows the recording state, the busy state and the notice, and the archives when changed. */
    void refresh() {
        Diagnostics.Session session = Diagnostics.active;
        if (session != null) {
            // Elapsed time on the elapsedRealtime clock, clamped at 0. For example, 125000 ms
            // gives 125 s, shown as "02:05".
            long seconds = Math.max(0L, (SystemClock.elapsedRealtime() - session.start) / 1000L);
            state.setText(Home.lang(this, "正在记录 ", "Recording ")
                    + String.format(Locale.US, "%02d:%02d", seconds / 60L, seconds % 60L));
            record.setText(Home.lang(this, "结束记录", "Finish recording"));
        } else {
            state.setText(Diagnostics.busy ? Home.lang(this, "处理中…", "Working…")
                    : Home.lang(this, "未在记录", "Not recording"));
            record.setText(Home.lang(this, "开始记录", "Start recording"));
        }
        // While Diagnostics is busy, start and finish cannot be pressed.
        record.setEnabled(!Diagnostics.busy);
        notice.setText(Diagnostics.notice);
        notice.setVisibility(Diagnostics.notice.length() == 0 ? View.GONE : View.VISIBLE);
        File[] archives = Diagnostics.archives();
        StringBuilder names = new StringBuilder();
        // The signature gives each archive its name, its modification time and a newline. Adding,
        // removing or renaming an archive, or rewriting one with a new timestamp (as a saved
        // description can), changes it.
        for (File archive : archives) names.append(archive.getName()).append(archive.lastModified()).append('\n');
        // The once-a-second tick returns here and leaves the rows alone unless the signature
        // changed.
        if (names.toString().equals(shown)) return;
        shown = names.toString();
        list.removeAllViews();
        if (archives.length == 0) {
            list.addView(spaced(Home.text(this, Home.lang(this, "还没有诊断包。", "No recordings yet."),
                    14f, Home.MUTED, false)));
        }
        // The archive is final so the row's two click listeners can capture it.
        for (final File archive : archives) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Home.d(this, 12), Home.d(this, 8), Home.d(this, 4), Home.d(this, 8));
            row.setBackgroundDrawable(Home.bg(this, -1, 12));
            LinearLayout texts = Home.col(this);
            texts.addView(Home.text(this, archive.getName(), 15f, Home.TEXT, true));
            // The second line shows the modification time in the default locale's format and the
            // size in short form.
            texts.addView(Home.text(this, DateFormat.getDateTimeInstance().format(new Date(archive.lastModified()))
                    + "  " + Formatter.formatShortFileSize(this, archive.length()), 13f, Home.MUTED, false));
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(action(Home.lang(this, "问题描述", "Describe"), new View.OnClickListener() {
                @Override public void onClick(View view) {
                    describe(archive);
                }
            }));
            row.addView(action(Home.lang(this, "分享", "Share"), new View.OnClickListener() {
                @Override public void onClick(View view) {
                    share(archive);
                }
            }));
            list.addView(spaced(row));
        }
    }

    /** Picks one of the problems and takes a description, then rebuilds the archive. */
    void describe(final File archive) {
        // One-element array, so the dialog's listener can change the choice. It starts at the last
        // entry of PROBLEMS.
        final int[] picked = {Diagnostics.PROBLEMS.length - 1};
        final EditText description = new EditText(this);
        description.setHint(Home.lang(this, "请描述问题和发生时间", "What happened, and when"));
        description.setMinLines(2);
        new AlertDialog.Builder(this)
                .setTitle(Home.lang(this, "选择问题类型", "What is the problem?"))
                .setSingleChoiceItems(Diagnostics.PROBLEM_NAMES, picked[0],
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                picked[0] = which;
                            }
                        })
                .setView(description)
                .setPositiveButton(Home.lang(this, "保存", "Save"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The index chosen in PROBLEM_NAMES is used to read PROBLEMS, so both
                        // arrays must keep the same order and length.
                        Diagnostics.update(archive, Diagnostics.PROBLEMS[picked[0]],
                                description.getText().toString());
                        refresh();
                    }
                })
                .setNegativeButton(Home.lang(this, "取消", "Cancel"), null)
                .show();
    }

    /**
     * Copies the archive to cacheDir/update/diagnostics, which the app's file provider serves, and
     * offers it through the chooser.
     */
    void share(File archive) {
        try {
            // The archive stays where it is. Only this copy is exposed through the content URI,
            // and a later share of the same name overwrites it.
            File folder = new File(getCacheDir(), "update/diagnostics");
            // The result is ignored. If the folder cannot be made, opening the output below
            // throws, and the catch reports it.
            folder.mkdirs();
            File copy = new File(folder, archive.getName());
            FileInputStream input = new FileInputStream(archive);
            // The nested finally blocks close the output before the input, and close both even
            // when the copy fails.
            try {
                FileOutputStream output = new FileOutputStream(copy);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }
            // The authority must match the provider declared for the app. A file outside that
            // provider's paths makes getUriForFile throw IllegalArgumentException, which the
            // RuntimeException branch catches.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updateprovider", copy);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/zip");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without any storage permission of its
            // own.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, Home.lang(this, "分享诊断包", "Share recording")));
        } catch (IOException | RuntimeException e) {
            // Only the exception's class name is shown, for example "Could not share:
            // FileNotFoundException". The refresh() call makes it appear at once.
            Diagnostics.notice = Home.lang(this, "分享失败：", "Could not share: ")
                    + e.getClass().getSimpleName();
            refresh();
        }
    }
}
