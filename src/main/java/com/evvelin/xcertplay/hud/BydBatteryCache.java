package com.evvelin.xcertplay.hud;

import com.evvelin.xcertplay.media.VideoDecoder$stats$1;

/**
 * Public mutable fields with no locking, so latest and latestMillis are not updated together
 * atomically.
 */
public final class BydBatteryCache {
    public Double fullKwh;
    public BydBatteryReading latest;
    public long latestMillis;
    public final VideoDecoder$stats$1 now;

    public BydBatteryCache(VideoDecoder$stats$1 now) {
        this.now = now;
    }
}
