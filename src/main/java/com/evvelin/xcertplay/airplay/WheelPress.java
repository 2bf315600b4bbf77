package com.evvelin.xcertplay.airplay;

import java.util.Objects;

/**
 * A steering-wheel press as handed to the AirPlay session; each kind of press is a nested type.
 */
public abstract class WheelPress {

    /**
     * A media press identified by an index and by whether it was held, compared field by field.
     */
    public static final class Media extends WheelPress {
        public final int index;
        public final boolean hold;

        public Media(int index, boolean hold) {
            this.index = index;
            this.hold = hold;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Media)) return false;
            Media that = (Media) other;
            return this.index == that.index && this.hold == that.hold;
        }

        public final int hashCode() {
            // Example: index 2 held gives 62 + 1231 = 1293, and the same index released gives 62 +
            // 1237 = 1299.
            return (this.index * 31) + (this.hold ? 1231 : 1237);
        }

        public final String toString() {
            return "Media(index=" + this.index + ", hold=" + this.hold + ")";
        }
    }

    /**
     * Wraps a wheel press that carries an AirPlayKnobState; two presses are equal when their states
     * are equal.
     */
    public static final class Knob extends WheelPress {
        public final AirPlayKnobState state;

        public Knob(AirPlayKnobState state) {
            this.state = state;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Knob)) return false;
            Knob that = (Knob) other;
            return Objects.equals(this.state, that.state);
        }

        public final int hashCode() {
            // Calls state.hashCode directly, so hashing a press built with a null state throws
            // NullPointerException.
            return this.state.hashCode();
        }

        public final String toString() {
            return "Knob(state=" + this.state + ")";
        }
    }

    /**
     * A press that asks to open a UI at the given url string; two presses are equal when their urls
     * match.
     */
    public static final class OpenUi extends WheelPress {
        public final String url;

        public OpenUi(String url) {
            this.url = url;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof OpenUi)) return false;
            OpenUi that = (OpenUi) other;
            return Objects.equals(this.url, that.url);
        }

        public final int hashCode() {
            // url must not be null here, or hashing throws NullPointerException.
            return this.url.hashCode();
        }

        public final String toString() {
            return "OpenUi(url=" + this.url + ")";
        }
    }

    /**
     * Four shared instances that have no fields and no equality of their own; callers tell them apart
     * only by which static constant they hold.
     */
    public static final class Siri extends WheelPress {
        public static final Siri INSTANCE$1 = new Siri();
        public static final Siri INSTANCE$2 = new Siri();
        public static final Siri INSTANCE$3 = new Siri();
        public static final Siri INSTANCE = new Siri();
    }

    /**
     * A telephony press that carries only an index; equality compares the index, and the hash is the
     * index itself, so index 7 hashes to 7.
     */
    public static final class Telephony extends WheelPress {
        public final int index;

        public Telephony(int index) {
            this.index = index;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Telephony)) return false;
            return this.index == ((Telephony) other).index;
        }

        public final int hashCode() {
            return this.index;
        }

        public final String toString() {
            return "Telephony(index=" + this.index + ")";
        }
    }

    /**
     * A volume press that carries one int direction; equality and hashing use that value alone, so
     * direction -1 hashes to -1 and equals any other press with -1.
     */
    public static final class Volume extends WheelPress {
        public final int direction;

        public Volume(int direction) {
            this.direction = direction;
        }

        public final boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Volume)) return false;
            return this.direction == ((Volume) other).direction;
        }

        public final int hashCode() {
            return this.direction;
        }

        public final String toString() {
            return "Volume(direction=" + this.direction + ")";
        }
    }
}
