package com.mibetor.sdk;

/**
 * Presence result for one requested package.
 */
public final class PackageResult {
    /** Requested package name. */
    public final String packageName;
    /** Package presence state, such as installed, not_installed, or unknown. */
    public final String status;
    /** Installed version name when available. It is null when the package is absent or unavailable. */
    public final String version;
    /** Optional non-sensitive diagnostic detail for an unknown result. */
    public final String diagnostic;
    /**
     * Only the SDK creates results. Version is set only for "installed"; a diagnostic only
     * accompanies "unknown".
     */
    PackageResult(String packageName, String status, String version, String diagnostic) {
        this.packageName = packageName;
        this.status = status;
        this.version = version;
        this.diagnostic = diagnostic;
    }
}
