/*
 * Mutable holder for the latest battery reading, its time stamp, an optional full capacity and a
 * caller-supplied clock.
 */
package com.evvelin.xcertplay.hud;

import kotlin.jvm.functions.Function0;

public final class BydBatteryCache {
    public Double fullKwh;
    public BydBatteryReading latest;
    public long latestMillis;
    public final Function0<?> now;

    public BydBatteryCache(Function0<?> now) {
        this.now = now;
    }
}
