package com.evvelin.xcertplay.orchestration;

import java.util.regex.Pattern;

import java.util.Objects;
import kotlin.text.Regex;

/**
 * The iPhone's syslog. Only lines from the CarPlay-side daemons are relevant; they are matched
 * by daemon name.
 */
public abstract class PhoneSyslog {

    /** CarPlay-side daemons on the phone (log lines render as `name[pid]:` or `name(lib)[pid]:`). */
    public static final Regex relevant;

    static {
        // 66 is CASE_INSENSITIVE | UNICODE_CASE. The space before a name and the '[' or '(' after
        // it stop a match inside a longer word, e.g. " iap2d[88]:" matches but " iap2dx[88]:" does
        // not.
        Pattern pattern = Pattern.compile(" (accessoryd|ACCCarPlayService|iap2d|CarPlay)([\\[(])", 66);
        Objects.requireNonNull(pattern);
        relevant = new Regex(pattern);
    }
}
