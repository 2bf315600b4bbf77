package com.evvelin.xcertplay;

import java.util.Objects;

/** The state of the car's cluster activities. */
public final class ClusterActivityState {
    private ClusterActivityState() {
    }

    /** A cluster activity, identified by its name and instance number. */
    public static final class Activity {
        public final String name;
        public final int instance;

        public Activity(String name, int instance) {
            this.name = name;
            this.instance = instance;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Activity)) {
                return false;
            }
            Activity other = (Activity) obj;
            // Equality needs both the name and the instance number to match.
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            if (this.instance != other.instance) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Needs a non-null name. equals still copes with null names through areEqual.
            return (this.name.hashCode() * 31) + this.instance;
        }

        @Override
        public String toString() {
            return "Activity(name=" + this.name + ", instance=" + this.instance + ")";
        }
    }
}
