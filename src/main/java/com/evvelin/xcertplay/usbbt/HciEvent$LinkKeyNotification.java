package com.evvelin.xcertplay.usbbt;

import kotlin.ResultKt;

public final class HciEvent$LinkKeyNotification extends ResultKt {
    public final BdAddr addr;
    public final byte[] key;
    public final int keyType;

    public HciEvent$LinkKeyNotification(BdAddr addr, byte[] key, int keyType) {
        this.addr = addr;
        this.key = key;
        this.keyType = keyType;
    }

    public final String toString() {
        // The key bytes never appear in this string. The address is printed only through
        // redacted().
        return "LinkKeyNotification(" + this.addr.redacted() + ", type=" + this.keyType + ")";
    }
}
