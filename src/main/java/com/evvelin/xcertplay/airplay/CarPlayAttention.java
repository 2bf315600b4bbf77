package com.evvelin.xcertplay.airplay;

import kotlin.Unit;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function1;

/**
 * Why a projected stream asks for the driver's attention, and the one listener told of it.
 * (Callers first read the listener as androidx.core.os.ConfigurationCompat.listener.)
 */
public final class CarPlayAttention {
    /** No attention is raised while no listener is registered. */
    public static volatile Function1<? super Reason, Unit> listener;

    /**
     * Declaration order fixes the ordinal and values() order.
     */
    public enum Reason {
        CALL,
        ALERT,
        NAVIGATION;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
