package com.evvelin.xcertplay;

import com.evvelin.xcertplay.orchestration.QuickSwitch;

/**
 * Case tables for switches over enums. Each array is indexed by a constant's ordinal and gives a
 * fixed case number, so a switch keeps working when constants are reordered. Unlisted constants
 * map to 0.
 */
public abstract class ConnectionUi$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;
    public static final int[] $EnumSwitchMapping$1;
    public static final int[] $EnumSwitchMapping$2;
    public static final int[] $EnumSwitchMapping$3;
    public static final int[] $EnumSwitchMapping$4;

    static {
        // Each assignment is wrapped so that a constant missing at run time throws
        // NoSuchFieldError, which is caught and leaves that slot 0 instead of failing class
        // initialisation.
        int[] actionMapping = new int[SetupProblemText.Action.values().length];
        try {
            actionMapping[SetupProblemText.Action.USE_WIRELESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            actionMapping[SetupProblemText.Action.USE_WIRED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = actionMapping;
        // Phases get cases 1 to 5; a phase not listed here gets 0.
        int[] phaseMapping = new int[ConnectionProgress.Phase.values().length];
        try {
            phaseMapping[ConnectionProgress.Phase.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            phaseMapping[ConnectionProgress.Phase.CONNECTING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            phaseMapping[ConnectionProgress.Phase.RECONNECTING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            phaseMapping[ConnectionProgress.Phase.STUCK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            phaseMapping[ConnectionProgress.Phase.IDLE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$1 = phaseMapping;
        // Every WirelessReady constant is listed. The case numbers follow this order, not
        // declaration order, so OK gets 4.
        int[] readyMapping = new int[ConnectionUi.WirelessReady.values().length];
        try {
            readyMapping[ConnectionUi.WirelessReady.NO_RECEIVER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            readyMapping[ConnectionUi.WirelessReady.RECEIVER_NOT_ALLOWED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            readyMapping[ConnectionUi.WirelessReady.NOT_PAIRED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            readyMapping[ConnectionUi.WirelessReady.OK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$2 = readyMapping;
        int[] waitMapping = new int[ConnectionProgress.WaitReason.values().length];
        try {
            waitMapping[ConnectionProgress.WaitReason.STARTUP.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            waitMapping[ConnectionProgress.WaitReason.LOST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            waitMapping[ConnectionProgress.WaitReason.RESTART.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$3 = waitMapping;
        // Only the two quick-switch kinds listed get cases; any other kind maps to 0.
        int[] kindMapping = new int[QuickSwitch.Kind.values().length];
        try {
            kindMapping[QuickSwitch.Kind.SWITCH_WIFI_DIRECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            kindMapping[QuickSwitch.Kind.SHOW_WIFI_QR.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$4 = kindMapping;
    }
}
