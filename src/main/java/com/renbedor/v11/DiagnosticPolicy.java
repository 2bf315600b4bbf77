package com.renbedor.v11;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** What a diagnostic recording may keep, and when it must stop. */
public final class DiagnosticPolicy {
    /** A recording stops after 10 minutes. */
    static final long MAX_RECORDING_MS = 600000L;
    /** ... or once its directory holds this many bytes. */
    static final long MAX_RECORDING_BYTES = 20L * 1024L * 1024L;

    /** Short codes only (enum names, error codes, versions, models); free text never passes. */
    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_.:,+-]{1,64}");

    private DiagnosticPolicy() {
    }

    /**
     * An enum gives its name; a string gives itself when it is a short code. Anything else,
     * including null, blank or free text, gives null.
     */
    public static Object token(Object value) {
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (!(value instanceof CharSequence)) return null;
        String text = value.toString().trim();
        return SAFE.matcher(text).matches() ? text : null;
    }

    /**
     * Masks every listed secret literally, ignoring case, longest first. Secrets shorter than 3
     * characters are skipped so they don't blank common text.
     */
    public static String scrub(String text, List<String> secrets) {
        if (text == null || secrets == null) return text;
        ArrayList<String> list = new ArrayList<String>();
        for (String secret : secrets) {
            if (secret == null) continue;
            String trimmed = secret.trim();
            if (trimmed.length() >= 3 && !list.contains(trimmed)) list.add(trimmed);
        }
        Collections.sort(list, new Comparator<String>() {
            @Override public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        String scrubbed = text;
        for (String secret : list) {
            scrubbed = Pattern.compile(Pattern.quote(secret),
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(scrubbed).replaceAll("***");
        }
        return scrubbed;
    }

    public static boolean shouldStop(long elapsedMs, long bytes) {
        return elapsedMs >= MAX_RECORDING_MS || bytes >= MAX_RECORDING_BYTES;
    }

    /** The same keys, in the same order, as Diagnostics.PROBLEMS. */
    private static final String[] CATEGORIES = {
            "connection", "black_screen", "audio", "unstable",
            "touch_display", "other"
    };

    /** One of the problem keys; anything else is "other". */
    public static String category(String problem) {
        if (problem != null) {
            String key = problem.trim().toLowerCase(Locale.US);
            for (String known : CATEGORIES) {
                if (known.equals(key)) return known;
            }
        }
        return "other";
    }
}
