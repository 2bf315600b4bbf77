package com.evvelin.xcertplay.compat;

import android.util.Log;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Tracks whether a redactor still works: patterns the runtime rejected and the result of its self-test.
 */
public final class RedactorHealth {

    /**
     * Read without the lock in reason(). It is set only after verdict, so a thread that sees true
     * also sees the verdict.
     */
    public volatile boolean checked;

    public final String name;

    public final List rejected;

    public volatile String verdict;

    public RedactorHealth(String name) {
        this.name = name;
        // compile() appends outside the lock taken in reason(), so the list itself is
        // synchronized.
        this.rejected = Collections.synchronizedList(new ArrayList());
    }

    /**
     * Compiles a pattern without throwing: a pattern the runtime rejects is recorded and degrades to
     * [SafeRegex.NEVER], which matches nothing.
     */
    public final Regex compile(String pattern) {
        Regex regex = SafeRegex.NEVER;
        try {
            // A rejection recorded after reason() has run does not change the stored verdict.
            return new Regex(pattern);
        } catch (Throwable e) {
            try {
                Log.e("SafeRegex", "ICU/Java rejected pattern: " + e.getMessage());
            } catch (Throwable ignored) {
            }
            // Keeps at most 48 characters of the pattern, prefixed by the exception's simple name.
            String entry = e.getClass().getSimpleName() + ": " + StringsKt.take(pattern, 48);
            Collection collection = this.rejected;
            collection.add(entry);
            return SafeRegex.NEVER;
        }
    }

    /**
     * Explains why redaction is degraded (rejected patterns or a failed self-test), or null when it works.
     * The check runs once; later calls return the stored verdict.
     *
     * @param selfTest self-test returning a failure reason, or null on success.
     */
    public final String reason(Function0 selfTest) {
        if (!this.checked) {
            synchronized (this) {
                if (!this.checked) {
                    Collection collection = this.rejected;
                    String result;
                    // Rejected patterns take precedence, and the self-test is then never run. Only
                    // the first rejection is named, alongside the count.
                    if (!collection.isEmpty()) {
                        String redactorName = this.name;
                        int size = this.rejected.size();
                        List list = this.rejected;
                        result = redactorName + ": " + size + " pattern(s) rejected (" + CollectionsKt.first(list) + ")";
                    } else {
                        try {
                            // A self-test that throws also counts as degraded.
                            String failure = (String) selfTest.invoke();
                            result = failure != null ? this.name + ": self-test failed (" + failure + ")" : null;
                        } catch (Throwable e) {
                            result = this.name + ": self-test threw " + e.getClass().getSimpleName();
                        }
                    }
                    // verdict must be written before checked is set (see the note on checked).
                    this.verdict = result;
                    this.checked = true;
                    String degraded = this.verdict;
                    if (degraded != null) {
                        try {
                            Log.e("SafeRegex", "redaction degraded: ".concat(degraded));
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }
        return this.verdict;
    }
}
