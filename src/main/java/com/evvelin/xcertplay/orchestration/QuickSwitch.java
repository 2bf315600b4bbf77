package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Holder of the quick switch kinds.
 */
public final class QuickSwitch {
    private QuickSwitch() {}

    /** The kind of quick switch. */
    public enum Kind {
        SWITCH_WIFI_DIRECT,
        SHOW_WIFI_QR;

        /**
         * Built once at class load, in declaration order.
         */
        private static final EnumEntries<QuickSwitch.Kind> $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
