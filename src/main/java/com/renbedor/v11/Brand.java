package com.renbedor.v11;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * Product-name normalization: replaces the old product names shown in
 * labels with "CarUp", except on text carrying the open-source disclosure.
 */
public final class Brand {

    // Labels that already have a watcher attached; weak so views can be collected.
    static final WeakHashMap<TextView, Boolean> watched =
            new WeakHashMap<TextView, Boolean>();

    /** Text to show instead. Text mentioning 基于开源项目 or GPL-3.0 stays
     * whole. null stays null. */
    static String product(CharSequence old) {
        // Returns null only for null input, which lets callers skip both checks of a missing text
        // or description.
        if (old == null) return null;
        String s = old.toString();
        // The open-source disclosure keeps its original wording.
        if (s.contains("基于开源项目") || s.contains("GPL-3.0")) return s;
        // Replacements are literal and case-sensitive, and every occurrence of each name is
        // replaced.
        return s.replace("Free CarPlay", "CarUp")
                .replace("FreePlay", "CarUp")
                .replace("Free Auto", "CarUp");
    }

    /** Fixes one label: its text and its content description. */
    static void normalize(TextView t) {
        CharSequence old = t.getText();
        String neu = product(old);
        // Text is set only when it actually changed. Each setText fires the watcher again, so an
        // unchanged label costs no extra pass.
        if (old != null && !neu.contentEquals(old)) t.setText(neu);
        CharSequence desc = t.getContentDescription();
        String descNew = product(desc);
        if (desc != null && !descNew.contentEquals(desc)) {
            t.setContentDescription(descNew);
        }
    }

    /** Walks the view tree, fixes every label and watches labels not yet
     * watched so later text changes are fixed too. */
    public static void apply(View root) {
        if (root == null) return;
        // EditText is skipped so text the user types is left alone.
        if (root instanceof TextView && !(root instanceof EditText)) {
            final TextView t = (TextView) root;
            normalize(t);
            // Keeps repeated apply calls on the same tree from stacking a second watcher on a
            // label.
            if (!watched.containsKey(t)) {
                watched.put(t, Boolean.TRUE);
                t.addTextChangedListener(new TextWatcher() {
                    // Guards against re-entry from the setText in normalize.
                    boolean busy;
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {}
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {}
                    // normalize calls setText, which runs this method again synchronously; busy
                    // ends that second pass at once.
                    public void afterTextChanged(Editable s) {
                        if (busy) return;
                        busy = true;
                        try {
                            normalize(t);
                        } finally {
                            busy = false;
                        }
                    }
                });
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) apply(g.getChildAt(i));
        }
    }
}
