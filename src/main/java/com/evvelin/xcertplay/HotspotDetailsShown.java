package com.evvelin.xcertplay;

import java.util.Objects;

/**
 * Hotspot details as shown to the user.
 */
public final class HotspotDetailsShown {
    private HotspotDetailsShown() {
    }

    public static final class Words {
        public final String name;
        public final String password;

        /**
         * This constructor does no null checks, and skipChecks is not read.
         */
        public Words(String name, String password, boolean skipChecks) {
            this.name = name;
            this.password = password;
        }

        public String getPassphrase() {
            return this.password;
        }

        public String getSsid() {
            return this.name;
        }

        /**
         * Null ssid or passphrase throws before either field is set.
         */
        public Words(String name, String password) {
            Objects.requireNonNull(name, "ssid");
            Objects.requireNonNull(password, "passphrase");
            this.name = name;
            this.password = password;
        }
    }
}
