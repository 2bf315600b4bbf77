package com.evvelin.xcertplay;

import kotlin.ExceptionsKt;

public final class HotspotDetailsShown$Words {
    public final String name;
    public final String password;

    /**
     * This constructor does no null checks, and skipChecks is not read.
     */
    public HotspotDetailsShown$Words(String name, String password, boolean skipChecks) {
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
    public HotspotDetailsShown$Words(String name, String password) {
        ExceptionsKt.checkNotNullParameter("ssid", name);
        ExceptionsKt.checkNotNullParameter("passphrase", password);
        this.name = name;
        this.password = password;
    }
}
