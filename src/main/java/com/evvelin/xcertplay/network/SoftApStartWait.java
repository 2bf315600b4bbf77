package com.evvelin.xcertplay.network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Holder of the soft AP start wait verdict.
 */
public final class SoftApStartWait {
    private SoftApStartWait() {}

    /**
     * SoftAP 启动等待的判定结果。
     */
    public enum Verdict {

        WAIT,
        ENABLED,
        STALLED,
        FAILED,
        TIMEOUT;

        /**
         * entries wraps values() once and keeps declaration order.
         */
        private static final EnumEntries<SoftApStartWait.Verdict> entries = EnumEntriesKt.enumEntries(values());
    }
}
