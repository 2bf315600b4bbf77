package com.evvelin.xcertplay;

import com.evvelin.xcertplay.orchestration.QuickSwitch;
import com.evvelin.xcertplay.usbbt.UsbBtReconnectStatus;

import java.io.Serializable;
import java.security.cert.CRLSelector;
import java.security.cert.X509CRLSelector;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * The models behind the connection status UI: status rows with their paths, segments and
 * buttons, cards, and the actions they send back.
 */
public final class ConnectionUi {
    private ConnectionUi() {
    }

    /** How a status row is coloured. */
    public enum Tone {
        INFO, BUSY, BAD, OK;

        /**
         * Immutable list of all tones in declaration order, built once.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    /** The state dot shown beside a connection path: on, calling, or off. */
    public enum Dot {
        ON, CALLING, OFF;

        /**
         * Immutable list of all constants in declaration order, built once.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    /** One connection path with its state dot. */
    public static final class Path {
        public final String text;
        public final Dot dot;

        /**
         * Only dot is required; text is stored as given and may be null.
         */
        public Path(String text, Dot dot) {
            Objects.requireNonNull(dot, "dot");
            this.text = text;
            this.dot = dot;
        }
    }

    /** What a button on a status row asks the app to do. */
    public enum RowAction {
        ALL_STEPS,
        CANCEL,
        STOP_RECONNECT,
        RETRY,
        DISCONNECT,
        QS_WIFI_DIRECT,
        QS_WIFI_QR,
        USE_WIRELESS,
        USE_WIRED;

        /**
         * Immutable list of all row actions in declaration order, built once.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    /** The model behind one button under a status row. */
    public static final class Button {
        public final String label;
        public final RowAction action;
        public final boolean primary;

        /**
         * Only action is null-checked; label is stored as given.
         */
        public Button(String label, RowAction action, boolean primary) {
            Objects.requireNonNull(action, "action");
            this.label = label;
            this.action = action;
            this.primary = primary;
        }
    }

    /**
     * Segmented progress for a status row: [count] cells, [current] the one in progress,
     * [marks] per-cell flags, and [stuck] set when progress has stalled.
     */
    public static final class Segments {
        public final int count;
        public final int current;
        public final boolean stuck;
        public final ArrayList<ConnectionSteps.Mark> marks;

        /**
         * Values are stored as given; nothing here checks that current lies within count or that marks
         * has count entries.
         */
        public Segments(int count, int current, boolean stuck, ArrayList<ConnectionSteps.Mark> marks) {
            this.count = count;
            this.current = current;
            this.stuck = stuck;
            this.marks = marks;
        }
    }

    /**
     * The model behind one status row: a tone, title, subtitle, optional [paths], optional
     * [segments] and optional buttons.
     */
    public static final class Row {
        public final Tone tone;
        public final String title;
        public final String sub;
        public final List<Path> paths;
        public final Segments segments;
        public final List<Button> buttons;

        /**
         * Status-row form: only tone is required; title, sub, paths, segments and buttons may be null.
         */
        public Row(Tone tone, String title, String sub, List<Path> paths, Segments segments, List<Button> buttons) {
            Objects.requireNonNull(tone, "tone");
            this.tone = tone;
            this.title = title;
            this.sub = sub;
            this.paths = paths;
            this.segments = segments;
            this.buttons = buttons;
        }
    }

    /** What a card asks the app to do when it is pressed. */
    public enum CardAction {
        CONNECT,
        OPEN_CARPLAY,
        HOW,
        ALLOW,
        PAIR,
        NONE;

        /**
         * Immutable list of all constants in declaration order, built once.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    /** The model behind one card: a hint, an optional label and the action it sends back. */
    public static final class Card {
        public final Object hint;
        public boolean warn;
        public Object label;
        public boolean enabled;
        public Serializable action;

        /**
         * Selector form: hint holds a clone of the selector rather than the caller's object, and every
         * other field starts null or false.
         */
        public Card(X509CRLSelector selector) {
            this.warn = false;
            this.label = null;
            this.action = null;
            this.enabled = false;
            this.hint = (CRLSelector) selector.clone();
        }

        /**
         * hint and action are required; label is not checked and may be null.
         */
        public Card(String hint, boolean warn, String label, boolean enabled, CardAction action) {
            Objects.requireNonNull(hint, "hint");
            Objects.requireNonNull(action, "action");
            this.hint = hint;
            this.warn = warn;
            this.label = label;
            this.enabled = enabled;
            this.action = action;
        }
    }

    /** Whether a wireless connection can be used, or why not. */
    public enum WirelessReady {
        OK,
        NO_RECEIVER,
        RECEIVER_NOT_ALLOWED,
        NOT_PAIRED;

        /**
         * Immutable list of all readiness states in declaration order, built once.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    /** The state the connection status view is built from. */
    public static final class Input {
        public final ConnectionProgress.State progress;
        public final boolean sessionRunning;
        public final boolean sessionActive;
        public final UsbBtReconnectStatus reconnect;
        public final ConnectionUi.WirelessReady wirelessReady;
        public final String wirelessIdleHint;
        public final boolean iphoneOnUsb;
        public final String iphoneName;
        public final long now;

        /**
         * reconnect, wirelessReady and wirelessIdleHint must be non-null. progress and iphoneName are
         * not checked and may be null. now is supplied by the caller; nothing here reads a clock.
         */
        public Input(ConnectionProgress.State progress, boolean sessionRunning, boolean sessionActive, UsbBtReconnectStatus reconnect, ConnectionUi.WirelessReady wirelessReady, String wirelessIdleHint, boolean iphoneOnUsb, String iphoneName, long now) {
            Objects.requireNonNull(reconnect, "reconnect");
            Objects.requireNonNull(wirelessReady, "wirelessReady");
            Objects.requireNonNull(wirelessIdleHint, "wirelessIdleHint");
            this.progress = progress;
            this.sessionRunning = sessionRunning;
            this.sessionActive = sessionActive;
            this.reconnect = reconnect;
            this.wirelessReady = wirelessReady;
            this.wirelessIdleHint = wirelessIdleHint;
            this.iphoneOnUsb = iphoneOnUsb;
            this.iphoneName = iphoneName;
            this.now = now;
        }
    }

    /**
     * Case tables for switches over enums. Each array is indexed by a constant's ordinal and gives a
     * fixed case number, so a switch keeps working when constants are reordered. Unlisted constants
     * map to 0.
     */
    public static abstract class WhenMappings {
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
}
