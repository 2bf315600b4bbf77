package com.evvelin.xcertplay.orchestration;

import java.util.Objects;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Holder of the USB start decision types.
 */
public final class UsbStartDecision {
    private UsbStartDecision() {}

    public static final class Decision {
        public final UsbStartDecision.Start start;
        public final String reason;

        public Decision(UsbStartDecision.Start start, String reason) {
            // Both start and reason are required.
            Objects.requireNonNull(start);
            Objects.requireNonNull(reason);
            this.start = start;
            this.reason = reason;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UsbStartDecision.Decision)) return false;
            UsbStartDecision.Decision decision = (UsbStartDecision.Decision) o;
            if (this.start != decision.start) return false;
            // The reason text takes part in equality, so the same start with another reason is a
            // different decision.
            if (!Objects.equals(this.reason, decision.reason)) return false;
            return true;
        }

        @Override
        public final int hashCode() {
            // Hashes the same two fields that equals() compares.
            return this.reason.hashCode() + (this.start.hashCode() * 31);
        }

        @Override
        public final String toString() {
            return "Decision(start=" + this.start + ", reason=" + this.reason + ')';
        }
    }

    /**
     * Which transport this phone is about to run the car over.
     */
    public enum Start {
        WIRED,
        USB_DONGLE,
        CAR_BLUETOOTH;

        /**
         * Entry list built once from values(), in declaration order.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    /**
     * What is on the device's USB bus, by role.
     */
    public static final class Usb {
        public static final UsbStartDecision.Usb NONE;
        public final int dongles;
        public final int iphones;
        public final int others;

        static {
            // All counts are zero, meaning nothing is on the bus.
            NONE = new UsbStartDecision.Usb(0, 0, 0);
        }

        /**
         * Argument order is iphones, dongles, others. Counts are stored as given, with no range check.
         */
        public Usb(int iphones, int dongles, int others) {
            this.iphones = iphones;
            this.dongles = dongles;
            this.others = others;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof UsbStartDecision.Usb)) return false;
            UsbStartDecision.Usb usb = (UsbStartDecision.Usb) o;
            if (this.iphones != usb.iphones) return false;
            if (this.dongles != usb.dongles) return false;
            return this.others == usb.others;
        }

        @Override
        public final int hashCode() {
            // Example: Usb(1, 0, 2) hashes to (1*31+0)*31+2 = 963.
            return (((this.iphones * 31) + this.dongles) * 31) + this.others;
        }

        @Override
        public final String toString() {
            return "Usb(iphones=" + this.iphones + ", dongles=" + this.dongles + ", others=" + this.others + ')';
        }
    }
}
