package com.evvelin.xcertplay.orchestration;

import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.Regex;
import java.util.Objects;
import kotlin.text.StringsKt;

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

    public static final class Holder {
        public final int pid;
        public final String processName;
        public final String user;

        /**
         * Argument order is processName, pid, user, which is not the field order.
         */
        public Holder(String processName, int pid, String user) {
            Objects.requireNonNull(processName);
            Objects.requireNonNull(user);
            this.pid = pid;
            this.processName = processName;
            this.user = user;
        }

        /**
         * The package behind a process. A process's name may carry a ':service'
         * suffix. The suffix says where inside the app, never which app.
         */
        public final String getPackageName() {
            String name = this.processName;
            // With no ':' the whole name comes back: "a.b:svc" gives "a.b", and "a.b" gives itself.
            return StringsKt.substringBefore(name, ':', name);
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UsbHolderFinder.Holder)) return false;
            UsbHolderFinder.Holder holder = (UsbHolderFinder.Holder) o;
            // Two holders match only when pid, process name and user all match.
            if (this.pid != holder.pid) return false;
            if (!Objects.equals(this.processName, holder.processName)) return false;
            if (!Objects.equals(this.user, holder.user)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            // Hashes the same three fields that equals() compares.
            return this.user.hashCode() + (this.processName.hashCode() + this.pid * 31) * 31;
        }

        @Override
        public final String toString() {
            return "Holder(pid=" + this.pid + ", processName=" + this.processName + ", user=" + this.user + ')';
        }
    }
}
