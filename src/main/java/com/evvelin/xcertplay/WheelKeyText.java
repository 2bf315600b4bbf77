/*
 * Turns wheel actions and key groups into display text in Chinese or English, and sorts each
 * action into a key group. Both label methods and group look up the enum constant's ordinal in a
 * WhenMappings table, which yields a fixed case number, then switch on that number.
 * label(WheelAction) and group read the same action table, so one case number stands for the same
 * action in both. A constant whose slot stayed 0 matches no case and takes the default branch of
 * each switch.
 */
package com.evvelin.xcertplay;

import com.evvelin.xcertplay.airplay.WheelAction;
import com.evvelin.xcertplay.airplay.WheelKeyGroup;

/** Names of the wheel actions and of their key groups (Chinese or English), and each action's group. */
public final class WheelKeyText {
    /**
     * Only the static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private WheelKeyText() {
    }

    /**
     * Returns one of the two given strings with no locale lookup; the caller decides zh, so
     * t(false, a, b) always gives b.
     */
    static String t(boolean zh, String chinese, String english) {
        return zh ? chinese : english;
    }

    /**
     * The case number, not the enum order, picks the text. Case 10 returns the same text in both
     * languages.
     */
    public static String label(WheelAction action, boolean zh) {
        // The table is sized from WheelAction.values(), so every ordinal of the running enum is a
        // valid index.
        switch (WhenMappings.$EnumSwitchMapping$0[action.ordinal()]) {
            case 1: return t(zh, "播放/暂停", "Play/pause");
            case 2: return t(zh, "播放", "Play");
            case 3: return t(zh, "暂停", "Pause");
            case 4: return t(zh, "下一曲", "Next");
            case 5: return t(zh, "上一曲", "Previous");
            case 6: return t(zh, "拨号", "Call");
            case 7: return t(zh, "接听", "Answer");
            case 8: return t(zh, "挂断", "Hang up");
            case 9: return t(zh, "麦克风静音", "Mute microphone");
            case 10: return "Siri";
            case 11: return t(zh, "主屏幕", "Home");
            case 12: return t(zh, "返回", "Back");
            case 13: return t(zh, "旋钮上", "Knob up");
            case 14: return t(zh, "旋钮下", "Knob down");
            case 15: return t(zh, "旋钮左", "Knob left");
            case 16: return t(zh, "旋钮右", "Knob right");
            case 17: return t(zh, "旋钮确认", "Knob select");
            case 18: return t(zh, "打开地图", "Open Maps");
            case 19: return t(zh, "打开电话", "Open Phone");
            case 20: return t(zh, "打开音乐", "Open Music");
            case 21: return t(zh, "模式", "Mode");
            case 22: return t(zh, "打开本应用", "Open CarUp");
            case 23: return t(zh, "音量加", "Volume up");
            case 24: return t(zh, "音量减", "Volume down");
            case 25: return t(zh, "静音", "Mute");
            // Reached for an action whose slot is 0, so an unmapped action still shows its storage
            // key instead of an empty label.
            default: return action.getStorageKey();
        }
    }

    /**
     * Reads the second table, which numbers the groups 1 to 6 independently of the action numbers.
     */
    public static String label(WheelKeyGroup group, boolean zh) {
        switch (WhenMappings.$EnumSwitchMapping$1[group.ordinal()]) {
            case 1: return t(zh, "媒体", "Media");
            case 2: return t(zh, "电话", "Phone");
            case 3: return "Siri";
            case 4: return t(zh, "快捷", "Shortcuts");
            case 5: return t(zh, "旋钮", "Knob");
            case 6: return t(zh, "音量", "Volume");
            // An unmapped group falls back to its enum name.
            default: return group.name();
        }
    }

    /**
     * Case numbers 11, 12 and 18 to 22 (home, back, the open actions and mode) have no case here
     * and fall to SHORTCUT. For example, OPEN_MAPS is stored as 18, matches nothing, and returns
     * SHORTCUT.
     */
    public static WheelKeyGroup group(WheelAction action) {
        switch (WhenMappings.$EnumSwitchMapping$0[action.ordinal()]) {
            case 1: case 2: case 3: case 4: case 5: return WheelKeyGroup.MEDIA;
            case 6: case 7: case 8: case 9: return WheelKeyGroup.PHONE;
            case 10: return WheelKeyGroup.SIRI;
            case 13: case 14: case 15: case 16: case 17: return WheelKeyGroup.KNOB;
            case 23: case 24: case 25: return WheelKeyGroup.VOLUME;
            // Also catches slot 0, so an action missing from the table is sorted into SHORTCUT,
            // which is the group the pick page lists it under.
            default: return WheelKeyGroup.SHORTCUT;
        }
    }

    /** Switch tables mapping wheel actions and key groups to case numbers. */
    public static abstract class WhenMappings {
        /**
         * Read by both label(WheelAction) and group; changing a number here must be matched in
         * both switches or an action gets the wrong text or group.
         */
        public static final int[] $EnumSwitchMapping$0;
        /**
         * Read only by label(WheelKeyGroup).
         */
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
            // The statement order is not the numbering: the open and mode actions take 18 to 22
            // while the knob actions further down take 13 to 17. For example, KNOB_UP gets 13,
            // which label shows as the knob-up text and group sends to KNOB.
            try {
                actionMapping[WheelAction.OPEN_MAPS.ordinal()] = 18;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.OPEN_PHONE.ordinal()] = 19;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.OPEN_MUSIC.ordinal()] = 20;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.MODE.ordinal()] = 21;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.OPEN_FREE_AUTO.ordinal()] = 22;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.KNOB_UP.ordinal()] = 13;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.KNOB_DOWN.ordinal()] = 14;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.KNOB_LEFT.ordinal()] = 15;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.KNOB_RIGHT.ordinal()] = 16;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.KNOB_SELECT.ordinal()] = 17;
            } catch (NoSuchFieldError e) {}
            // The volume actions take 23 to 25, the numbers group sends to VOLUME.
            try {
                actionMapping[WheelAction.VOLUME_UP.ordinal()] = 23;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.VOLUME_DOWN.ordinal()] = 24;
            } catch (NoSuchFieldError e) {}
            try {
                actionMapping[WheelAction.VOLUME_MUTE.ordinal()] = 25;
            } catch (NoSuchFieldError e) {}
            // Published only after every slot is filled, so the switches never see a half-built
            // table.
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
}
