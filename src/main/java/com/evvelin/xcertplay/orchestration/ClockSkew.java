package com.evvelin.xcertplay.orchestration;

import java.util.Objects;

/**
 * Holder of the clock skew assessment.
 */
public final class ClockSkew {
    private ClockSkew() {}

    /**
     * An immutable result of a clock check. note is rejected if null, so equals and toString can use
     * it directly.
     */
    public static final class Assessment {
        public final java.lang.String note;

        public final boolean skewed;

        public final boolean tolerateCertificateDates;

        /**
         * @param note
         *         Description of the assessment.
         * @param skewed
         *         Whether the clock is out of tolerance.
         * @param tolerateCertificateDates
         *         Whether certificate dates should be tolerated.
         */
        public Assessment(java.lang.String note, boolean skewed, boolean tolerateCertificateDates) {
            super();
            Objects.requireNonNull(note);
            this.skewed = skewed;
            this.note = note;
            this.tolerateCertificateDates = tolerateCertificateDates;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ClockSkew.Assessment)) {
                return false;
            }
            final ClockSkew.Assessment that = (ClockSkew.Assessment) other;
            // Equality covers all three fields, and hashCode uses the same three.
            return skewed == that.skewed && note.equals(that.note)
                    && tolerateCertificateDates == that.tolerateCertificateDates;
        }

        @Override
        public final int hashCode() {
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false. Each field step
            // multiplies by 31.
            final int result = (skewed ? 1231 : 1237) * 31;
            return (result + note.hashCode()) * 31 + (tolerateCertificateDates ? 1231 : 1237);
        }

        @Override
        public final java.lang.String toString() {
            return "Assessment(skewed=" + skewed + ", note=" + note + ", tolerateCertificateDates="
                    + tolerateCertificateDates + ")";
        }
    }
}
