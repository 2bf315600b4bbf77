/*
 * Maps each ManualHotspotBand ordinal to a case number from 1 to 3 for switch statements. Any
 * ordinal not set stays 0, and a constant missing at runtime is skipped by the NoSuchFieldError
 * catch.
 */
package com.evvelin.xcertplay.orchestration;

public abstract class CarPlayRuntimeConfigKt$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[ManualHotspotBand.values().length];
        try {
            mapping[ManualHotspotBand.AUTO.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[ManualHotspotBand.GHZ_2_4.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[ManualHotspotBand.GHZ_5.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
