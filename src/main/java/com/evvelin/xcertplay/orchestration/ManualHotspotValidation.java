package com.evvelin.xcertplay.orchestration;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Holder of the manual hotspot validation errors.
 */
public final class ManualHotspotValidation {
    private ManualHotspotValidation() {}

    public enum Error {
        EMPTY_NAME("Enter the car hotspot name"),
        /**
         * The limit counts bytes, so multi-byte characters reach it before 32 characters. The
         * HS-03-NAME text uses the same limit.
         */
        LONG_NAME("The hotspot name must be at most 32 bytes"),
        INVALID_CHARACTER("The name or password contains an invalid character"),
        /**
         * Counted in characters, not bytes. This matches the HS-02-PW text.
         */
        PASSWORD_LENGTH("The hotspot password must be 8–63 characters");

        private static final EnumEntries<ManualHotspotValidation.Error> $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final String message;

        private Error(String message) {
            this.message = message;
        }
    }
}
