package com.evvelin.xcertplay.orchestration;

import java.util.List;

import kotlin.collections.ArraysKt;

/**
 * Error texts that the wireless retry cap treats as certain failures.
 */
public abstract class WirelessRetryCap {
    /**
     * All entries are lower case.
     */
    public static final List<String> CERTAIN = ArraysKt.asList(new String[]{"bt socket connect failed", "bluetooth adapter is unavailable", "could not bind the carplay airplay service"});
}
