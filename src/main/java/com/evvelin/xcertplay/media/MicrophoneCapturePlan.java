package com.evvelin.xcertplay.media;

/** Capture configurations the microphone uplink tries in turn. */
public final class MicrophoneCapturePlan {

    /**
     * Compared by value: attempts with equal source and rate are equal and hash alike.
     */
    public static final class Attempt {
        public final int rate;
        public final int source;

        /**
         * Source comes before rate; both are int, so swapped arguments still compile.
         */
        public Attempt(int source, int rate) {
            this.source = source;
            this.rate = rate;
        }

        @Override
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Attempt)) {
                return false;
            }
            Attempt other = (Attempt) obj;
            if (this.source != other.source || this.rate != other.rate) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            return Integer.hashCode(this.rate) + (Integer.hashCode(this.source) * 31);
        }

        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder("Attempt(source=");
            sb.append(this.source);
            sb.append(", rate=");
            sb.append(this.rate);
            sb.append(")");
            return sb.toString();
        }
    }
}
