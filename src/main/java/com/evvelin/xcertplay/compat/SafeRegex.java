package com.evvelin.xcertplay.compat;

import kotlin.collections.ArraysKt;
import kotlin.text.Regex;

/**
 * Fallbacks for redaction when its regular expressions can't be used.
 */
public abstract class SafeRegex {

    // Never matches anything.
    public static final Regex NEVER = new Regex("(?=a)b");

    /**
     * Replaces a line whose redaction is degraded with a placeholder, keeping a leading logcat
     * timestamp (MM-DD HH:MM:SS.mmm) when the line starts with one.
     */
    public static String maskWholeLine(String line) {
        String prefix = "";
        // A logcat prefix is exactly 18 characters, for example "01-23 12:34:56.789", with
        // separators at 2, 5, 8, 11 and 14.
        if (line.length() >= 18 && line.charAt(2) == '-' && line.charAt(5) == ' ' && line.charAt(8) == ':' && line.charAt(11) == ':' && line.charAt(14) == '.') {
            boolean allDigits = true;
            for (int index = 0; index < 18; index++) {
                // Separator positions are skipped. Every other position must be a digit, or no
                // prefix is kept.
                if (ArraysKt.toSet(new Integer[]{2, 5, 8, 11, 14}).contains(Integer.valueOf(index))) {
                    continue;
                } else if (!Character.isDigit(line.charAt(index))) {
                    allDigits = false;
                    break;
                }
            }
            if (allDigits) {
                String substring = line.substring(0, 18);
                prefix = substring + " ";
            }
        }
        // Only the length survives, for example "01-23 12:34:56.789 [masked: redaction degraded,
        // 42 chars]". Without a timestamp the whole line is replaced.
        return prefix + "[masked: redaction degraded, " + line.length() + " chars]";
    }
}
