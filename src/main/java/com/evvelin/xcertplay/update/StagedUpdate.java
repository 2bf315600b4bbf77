package com.evvelin.xcertplay.update;

import java.io.File;

/**
 * An update whose APK has been downloaded and staged for installation.
 */
public final class StagedUpdate {

    /*
     * Bundles an available update with the local APK file prepared for it and the boot-start value
     * recorded at staging time, so the three travel together.
     */
    /**
     * An available update whose APK has been staged for installation.
     */
    public static final class Staged {
        public final UpdateChecker.Outcome.Available available;
        public final File apk;
        /** Boot start recorded when the update was staged. */
        public final long stagedBootStart;

        public Staged(UpdateChecker.Outcome.Available available, File apk, long stagedBootStart) {
            this.available = available;
            this.apk = apk;
            this.stagedBootStart = stagedBootStart;
        }
    }
}
