package com.evvelin.xcertplay;

import java.util.Objects;

/**
 * The hotspot settings page: the change asked for and its result.
 */
public final class HotspotSettingsPage {
    private HotspotSettingsPage() {
    }

    /**
     * Hotspot change requested.
     */
    public enum Kind {
        ON,
        OFF,
        SAVE;
    }

    public static final class Result {
        public final String code;
        public final boolean ok;
        public final Kind kind;
        public final boolean viaRoot;

        /**
         * Only kind is null-checked, so code may be null. viaRoot is passed back to QrBitmap.start
         * when the change is rerun.
         */
        public Result(boolean ok, Kind kind, String code, boolean viaRoot) {
            Objects.requireNonNull(kind, "kind");
            this.ok = ok;
            this.kind = kind;
            this.code = code;
            this.viaRoot = viaRoot;
        }
    }
}
