/*
 * Maps each ManualHotspotSecurity constant's ordinal to a fixed case number (OPEN 1, WPA2 2,
 * WPA3_TRANSITION 3, WPA3 4) so a switch can branch on stable numbers.
 */
package com.evvelin.xcertplay.network;

import com.evvelin.xcertplay.orchestration.ManualHotspotSecurity;

/**
 * when 表达式按 ManualHotspotSecurity 序号的映射。
 */
public abstract class ManualHotspotManagerKt$WhenMappings {

    public static final int[] $EnumSwitchMapping$0;

    static {
        // Sized from values() when the class initialises; each try ignores NoSuchFieldError, so a
        // constant absent at run time leaves its slot at 0.
        int[] mapping = new int[ManualHotspotSecurity.values().length];
        try {
            mapping[ManualHotspotSecurity.OPEN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[ManualHotspotSecurity.WPA2.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[ManualHotspotSecurity.WPA3_TRANSITION.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[ManualHotspotSecurity.WPA3.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
