/*
 * The actions a steering-wheel key can be bound to, each with the storage key it is saved under
 * and whether it is offered among the common actions; getEntries returns them in declared order.
 */
package com.evvelin.xcertplay.airplay;

import java.util.Iterator;
import java.util.Objects;
import java.util.ArrayList;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WheelAction {
    PLAY_PAUSE("play_pause", true),
    PLAY("play", false),
    PAUSE("pause", false),
    NEXT("next", true),
    PREVIOUS("previous", true),
    CALL("call", false),
    ANSWER("answer", true),
    HANG_UP("hang_up", true),
    MIC_MUTE("mic_mute", false),
    SIRI("siri", true),
    HOME("home", false),
    BACK("back", false),
    KNOB_UP("knob_up", false),
    KNOB_DOWN("knob_down", false),
    KNOB_LEFT("knob_left", false),
    KNOB_RIGHT("knob_right", false),
    KNOB_SELECT("knob_select", false),
    OPEN_MAPS("open_maps", false),
    OPEN_PHONE("open_phone", false),
    OPEN_MUSIC("open_music", false),
    MODE("mode", false),
    OPEN_FREE_AUTO("open_free_auto", false),
    VOLUME_UP("volume_up", false),
    VOLUME_DOWN("volume_down", false),
    VOLUME_MUTE("volume_mute", false);

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String storageKey;
    private final boolean common;

    WheelAction(String storageKey, boolean common) {
        this.storageKey = storageKey;
        this.common = common;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getStorageKey() {
        return this.storageKey;
    }

    public final boolean getCommon() {
        return this.common;
    }

    /*
     * Lookup helpers over WheelAction.getEntries(): one finds an action by its storage key, and the
     * other collects the actions flagged as common. Both walk the entries in their declared order.
     */
    public static final class Companion {

        /**
         * Linear scan that returns the first action whose storage key matches the argument, or null
         * once the entries run out with no match.
         */
        public static WheelAction forStorageKey(String storageKey) {
            Iterator iterator = WheelAction.getEntries().iterator();
            while (true) {
                if (iterator.hasNext()) {
                    Object element = iterator.next();
                    if (Objects.equals(((WheelAction) element).getStorageKey(), storageKey)) {
                        return (WheelAction) element;
                    }
                } else {
                    return null;
                }
            }
        }

        /**
         * Builds a new list on every call, holding only the actions whose getCommon is true, in
         * entries order.
         */
        public static ArrayList getCOMMON() {
            EnumEntries enumEntries = WheelAction.getEntries();
            ArrayList result = new ArrayList();
            Iterator iterator = enumEntries.iterator();
            while (iterator.hasNext()) {
                Object element = iterator.next();
                if (((WheelAction) element).getCommon()) {
                    result.add(element);
                }
            }
            return result;
        }
    }

    /*
     * Turns a WheelAction ordinal into a case number from 1 to 25, so a switch over actions can branch
     * on a fixed int array. The array is sized to the current number of actions and is filled once
     * when the class loads.
     */
    public static abstract class WhenMappings {
        // Maps each WheelAction ordinal to its case index in switch statements.
        public static final int[] $EnumSwitchMapping$0;

        static {
            // Every slot starts at 0, which matches no case, so an action not listed below falls
            // through to the switch's default branch.
            int[] mapping = new int[WheelAction.values().length];
            // Each assignment is guarded on its own: if a named constant is missing from WheelAction
            // at run time, only that slot stays 0 and the rest are still filled.
            try {
                mapping[WheelAction.PLAY_PAUSE.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.PLAY.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.PAUSE.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.NEXT.ordinal()] = 4;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.PREVIOUS.ordinal()] = 5;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.CALL.ordinal()] = 6;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.ANSWER.ordinal()] = 7;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.HANG_UP.ordinal()] = 8;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.MIC_MUTE.ordinal()] = 9;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.SIRI.ordinal()] = 10;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.HOME.ordinal()] = 11;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.BACK.ordinal()] = 12;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.KNOB_UP.ordinal()] = 13;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.KNOB_DOWN.ordinal()] = 14;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.KNOB_LEFT.ordinal()] = 15;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.KNOB_RIGHT.ordinal()] = 16;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.KNOB_SELECT.ordinal()] = 17;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.OPEN_MAPS.ordinal()] = 18;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.OPEN_PHONE.ordinal()] = 19;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.OPEN_MUSIC.ordinal()] = 20;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.MODE.ordinal()] = 21;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.OPEN_FREE_AUTO.ordinal()] = 22;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.VOLUME_UP.ordinal()] = 23;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.VOLUME_DOWN.ordinal()] = 24;
            } catch (NoSuchFieldError e) {}
            try {
                mapping[WheelAction.VOLUME_MUTE.ordinal()] = 25;
            } catch (NoSuchFieldError e) {}
            // Published only after every slot has been set.
            $EnumSwitchMapping$0 = mapping;
        }
    }
}
