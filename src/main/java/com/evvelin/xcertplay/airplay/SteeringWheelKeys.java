/*
 * Keeps the live table that maps steering-wheel key codes to WheelAction values. install passes a
 * caller's action-to-code map through sanitize, turns the accepted pairs around so they run from
 * code to action, and publishes the result by replacing byKeyCode in one write. RESERVED and
 * MEDIA_SESSION_KEYS are fixed code sets built once when the class loads.
 */
package com.evvelin.xcertplay.airplay;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import java.util.Collections;
import java.util.Iterator;

import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;

public abstract class SteeringWheelKeys {

    public static final LinkedHashSet RESERVED;
    public static final Set MEDIA_SESSION_KEYS;
    public static volatile Map<Integer, WheelAction> byKeyCode;

    static {
        Set set = ArraysKt.toSet(new Integer[]{3, 4, 187, 66, 23, 19, 20, 21, 22});
        // RESERVED is the union of both literal sets, so sanitize refuses any code found in either
        // one.
        RESERVED = (LinkedHashSet) SetsKt.plus(ArraysKt.toSet(new Integer[]{0, 82, 84, 26, 24, 25, 164}), set);
        MEDIA_SESSION_KEYS = ArraysKt.toSet(new Integer[]{126, 127, 85, 86, 87, 88, 89, 90, 79});
        // Starts empty, so any lookup made before the first install finds no action.
        byKeyCode = Collections.emptyMap();
    }

    public static void install(Map mapping) {
        Set entries = sanitize(mapping).entrySet();
        // The capacity comes from the number of accepted entries and is never below 16.
        int capacity = entries.size() < 3 ? entries.size() + 1 : (int) (entries.size() / 0.75f + 1.0f);
        if (capacity < 16) {
            capacity = 16;
        }
        Map destination = new LinkedHashMap(capacity);
        for (Map.Entry entry : (Iterable<Map.Entry>) entries) {
            WheelAction action = (WheelAction) entry.getKey();
            // Swaps each pair so lookups go from key code to action; sanitize has already made the
            // codes unique, so no put here overwrites another.
            destination.put(((Number) entry.getValue()).intValue(), action);
        }
        // The map is fully built before this single volatile write, so other threads see either
        // the old table or the whole new one.
        byKeyCode = destination;
    }

    public static LinkedHashMap sanitize(Map mapping) {
        // Only keys that are WheelAction entries are read; any other key in mapping is ignored.
        LinkedHashMap accepted = new LinkedHashMap(mapping.size());
        Iterator iterator = WheelAction.getEntries().iterator();
        while (iterator.hasNext()) {
            WheelAction action = (WheelAction) iterator.next();
            Integer keyCode = (Integer) mapping.get(action);
            // Refuses missing, zero and negative codes, reserved codes, and any code already taken
            // by an action earlier in getEntries order, so when two actions share a code the
            // earlier one wins.
            if (keyCode != null && keyCode.intValue() > 0 && !RESERVED.contains(keyCode) && !accepted.containsValue(keyCode)) {
                accepted.put(action, keyCode);
            }
        }
        return accepted;
    }
}
