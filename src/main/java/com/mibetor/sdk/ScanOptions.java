package com.mibetor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Options that select the packages checked by {@link MibeTorSdk#collect}.
 */
public final class ScanOptions {
    /** Package names copied from the constructor argument and exposed as an immutable public field. */
    public final List<String> packages;
    /**
     * Creates validated scan options.
     *
     * @param packages Zero to five Android package names. A null list is treated as empty.
     * @throws IllegalArgumentException When the list has more than five entries, a name is not a
     *     valid fully qualified package name, or a package name appears more than once.
     */
    public ScanOptions(List<String> packages) {
        if (packages == null) packages = Collections.emptyList();
        // The count is checked before any name is validated.
        if (packages.size() > 5) throw new IllegalArgumentException("At most 5 packages");
        ArrayList<String> normalized = new ArrayList<>();
        for (String p : packages) {
            // Requires at least two dot-separated segments, each starting with a letter or
            // underscore. "com.example" passes; "example" and "1a.b" fail.
            if (p == null || !p.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+")) {
                throw new IllegalArgumentException("Invalid package name");
            }
            // Duplicates are matched exactly and case-sensitively.
            if (normalized.contains(p)) throw new IllegalArgumentException("Duplicate package");
            normalized.add(p);
        }
        // The list is copied, so later changes to the argument do not affect these options.
        this.packages = Collections.unmodifiableList(normalized);
    }

    /** Creates options that collect the base device, memory, display, and feature fields only. */
    public static ScanOptions defaults() { return new ScanOptions(null); }
}
