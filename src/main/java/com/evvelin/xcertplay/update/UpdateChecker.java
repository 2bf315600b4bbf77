package com.evvelin.xcertplay.update;

import java.util.Objects;

/**
 * Checks the update server for a newer release.
 */
public final class UpdateChecker {

    /** Result of one update check. */
    public abstract static sealed class Outcome permits Outcome.Available, Outcome.Failed, Outcome.UpToDate {
        /** An update described by the manifest is available for download from apkUrl. */
        public static final class Available extends Outcome {
            public final UpdateManifest manifest;
            public final String apkUrl;

            public Available(UpdateManifest manifest, String apkUrl) {
                Objects.requireNonNull(apkUrl, "apkUrl");
                this.manifest = manifest;
                this.apkUrl = apkUrl;
            }
        }

        /** The check could not complete; reason says why. */
        public static final class Failed extends Outcome {
            public final String reason;

            public Failed(String reason) {
                Objects.requireNonNull(reason, "reason");
                this.reason = reason;
            }
        }

        /**
         * Nothing newer is published than what is installed.
         */
        public static final class UpToDate extends Outcome {
            public UpToDate(UpdateManifest manifest) {}
        }
    }
}
