/*
 * Turns a WheelAction ordinal into a case number from 1 to 25, so a switch over actions can branch
 * on a fixed int array. The array is sized to the current number of actions and is filled once
 * when the class loads.
 */
package com.evvelin.xcertplay.airplay;

public abstract class WheelAction$WhenMappings {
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
