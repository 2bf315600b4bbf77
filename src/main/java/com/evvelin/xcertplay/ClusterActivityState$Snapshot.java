package com.evvelin.xcertplay;

/** A snapshot of the cluster state we drive: the theme and whether the map is visible. */
public final class ClusterActivityState$Snapshot {
    public final DiLink51ClusterLayout.Theme theme;
    public final boolean mapVisible;

    public ClusterActivityState$Snapshot(DiLink51ClusterLayout.Theme theme, boolean mapVisible) {
        this.theme = theme;
        this.mapVisible = mapVisible;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClusterActivityState$Snapshot)) {
            return false;
        }
        ClusterActivityState$Snapshot other = (ClusterActivityState$Snapshot) obj;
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
        DiLink51ClusterLayout.Theme diLink51ClusterLayout$Theme = this.theme;
        // A null theme hashes as 0. 1231 and 1237 are Boolean's hash codes for true and false,
        // which keeps this consistent with equals.
        return ((diLink51ClusterLayout$Theme == null ? 0 : diLink51ClusterLayout$Theme.hashCode()) * 31) + (this.mapVisible ? 1231 : 1237);
    }

    @Override
    public String toString() {
        return "Snapshot(theme=" + this.theme + ", mapVisible=" + this.mapVisible + ")";
    }
}
