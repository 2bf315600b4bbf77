package com.evvelin.xcertplay.network;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesList;

/**
 * SoftAP 启动等待的判定结果。
 */
public enum SoftApStartWait$Verdict {

    WAIT,
    ENABLED,
    STALLED,
    FAILED,
    TIMEOUT;

    /**
     * entries wraps values() once and keeps declaration order.
     */
    private static final EnumEntries<SoftApStartWait$Verdict> entries = new EnumEntriesList(values());
}
