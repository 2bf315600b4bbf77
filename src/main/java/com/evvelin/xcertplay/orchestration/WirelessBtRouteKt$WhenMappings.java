/*
 * Builds a static table that turns each BluetoothStack constant's ordinal into a fixed case
 * number, 1 through 4, for switching over that enum.
 */
package com.evvelin.xcertplay.orchestration;

import com.evvelin.xcertplay.compat.BluetoothStack;

public abstract class WirelessBtRouteKt$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // The table is sized by the enum's count, and any slot not assigned below keeps the value
        // 0.
        int[] mapping = new int[BluetoothStack.values().length];
        try {
            mapping[BluetoothStack.ENABLED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[BluetoothStack.OFF.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[BluetoothStack.VENDOR_NO_AOSP.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[BluetoothStack.ABSENT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
