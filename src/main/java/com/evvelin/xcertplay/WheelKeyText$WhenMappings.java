package com.evvelin.xcertplay;

import com.evvelin.xcertplay.airplay.WheelAction;
import com.evvelin.xcertplay.airplay.WheelKeyGroup;

/** Switch tables mapping wheel actions and key groups to case numbers. */
public abstract class WheelKeyText$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;

    static {
        // Indexed by ordinal and sized from the current constants. A slot left at 0 means no case.
        int[] actionMapping = new int[WheelAction.values().length];
        // If a constant no longer exists at runtime, NoSuchFieldError leaves its slot at 0 and the
        // remaining entries still fill.
        try {
            // The numbers are the case labels of the switch that reads this array. Renumbering or
            // reordering changes which branch runs.
            actionMapping[WheelAction.PLAY_PAUSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.PLAY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.PAUSE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.NEXT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.PREVIOUS.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.CALL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.ANSWER.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.HANG_UP.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.MIC_MUTE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.SIRI.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.HOME.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.BACK.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.OPEN_MAPS.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.OPEN_PHONE.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.OPEN_MUSIC.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.MODE.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.OPEN_FREE_AUTO.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.KNOB_UP.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.KNOB_DOWN.ordinal()] = 19;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.KNOB_LEFT.ordinal()] = 20;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.KNOB_RIGHT.ordinal()] = 21;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.KNOB_SELECT.ordinal()] = 22;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.VOLUME_UP.ordinal()] = 23;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.VOLUME_DOWN.ordinal()] = 24;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[WheelAction.VOLUME_MUTE.ordinal()] = 25;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = actionMapping;
        // Same scheme for key groups, numbered 1 to 6.
        int[] groupMapping = new int[WheelKeyGroup.values().length];
        try {
            groupMapping[WheelKeyGroup.MEDIA.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            groupMapping[WheelKeyGroup.PHONE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            groupMapping[WheelKeyGroup.SIRI.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            groupMapping[WheelKeyGroup.SHORTCUT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            groupMapping[WheelKeyGroup.KNOB.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            groupMapping[WheelKeyGroup.VOLUME.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$1 = groupMapping;
    }
}
