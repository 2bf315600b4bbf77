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

    /** A snapshot of the cluster state we drive: the theme and whether the map is visible. */
    public static final class Snapshot {
        public final DiLink51ClusterLayout.Theme theme;
        public final boolean mapVisible;

        public Snapshot(DiLink51ClusterLayout.Theme theme, boolean mapVisible) {
            this.theme = theme;
            this.mapVisible = mapVisible;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Snapshot)) {
                return false;
            }
            Snapshot other = (Snapshot) obj;
            // Theme is compared by reference.
            if (this.theme != other.theme) {
                return false;
            }
            if (this.mapVisible != other.mapVisible) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A null theme hashes as 0. 1231 and 1237 are Boolean's hash codes for true and false,
            // which keeps this consistent with equals.
            return ((this.theme == null ? 0 : this.theme.hashCode()) * 31) + (this.mapVisible ? 1231 : 1237);
        }

        @Override
        public String toString() {
            return "Snapshot(theme=" + this.theme + ", mapVisible=" + this.mapVisible + ")";
        }
    }
}
