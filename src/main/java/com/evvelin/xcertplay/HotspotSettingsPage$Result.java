package com.evvelin.xcertplay;

import kotlin.ExceptionsKt;

public final class HotspotSettingsPage$Result {
    public final String code;
    public final boolean ok;
    public final HotspotSettingsPage$Kind kind;
    public final boolean viaRoot;

    /**
     * Only kind is null-checked, so code may be null. viaRoot is passed back to QrBitmap.start
     * when the change is rerun.
     */
    public HotspotSettingsPage$Result(boolean ok, HotspotSettingsPage$Kind kind, String code, boolean viaRoot) {
        ExceptionsKt.checkNotNullParameter("kind", kind);
        this.ok = ok;
        this.kind = kind;
        this.code = code;
        this.viaRoot = viaRoot;
    }
}
