package com.evvelin.xcertplay.orchestration;

import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.Regex;

/**
 * Patterns and lists used to tell which process holds the USB device.
 */
public abstract class UsbHolderFinder {

    /**
     * Android package names and the names of their processes, in one pattern.
     */
    public static final Regex PACKAGE;

    /**
     * A /proc/<pid>/fd directory header; the group is the pid.
     */
    public static final Regex FD_DIR;

    /**
     * /proc/<pid>/fd/<n> -> <target>; the group is the target.
     */
    public static final Regex FD_LINK;

    /**
     * Users the base system owns.
     */
    public static final Set PROTECTED_USERS;

    /**
     * Process name prefixes of system processes.
     */
    public static final List PROTECTED_PREFIXES;

    static {
        // Needs at least one dot and a letter at the start of each part: "a.b" matches, "ab" does
        // not.
        PACKAGE = new Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
        // Whole-line match; the trailing colon is optional.
        FD_DIR = new Regex("^/proc/(\\d+)/fd:?$");
        // Takes the last whitespace-free token after the arrow, up to the end of the line.
        FD_LINK = new Regex("->\\s*(\\S+)\\s*$");
        PROTECTED_USERS = ArraysKt.toSet(new String[]{"root", "system", "radio", "bluetooth", "media", "shell"});
        PROTECTED_PREFIXES = ArraysKt.asList(new String[]{"android", "system_server", "com.android.", "com.google.android."});
    }
}
