package com.evvelin.xcertplay;

import android.content.Intent;
import java.util.Objects;

/**
 * Fixes the connection check offers for a head unit, and the result of applying one.
 */
public final class HeadUnitFixes {
    private HeadUnitFixes() {
    }

    /**
     * Head-unit fix kinds.
     */
    public enum Fix {
        BLUETOOTH,
        HOTSPOT,
        WRITE_SETTINGS,
        VPN_CONSENT,
        USAGE_ACCESS;
    }

    /**
     * Note on a fix result.
     */
    public enum Note {
        NONE,
        SYSTEM_PAGE,
        FAILED;
    }

    public static final class Result {
        public final boolean ready;
        public final Intent open;
        public final Note note;

        /**
         * A null note throws here, before any field is set.
         */
        public Result(boolean ready, Intent open, Note note) {
            Objects.requireNonNull(note, "note");
            this.ready = ready;
            this.open = open;
            this.note = note;
        }
    }
}
