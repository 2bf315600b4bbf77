package com.evvelin.xcertplay;

import android.content.Intent;

import kotlin.ExceptionsKt;

public final class HeadUnitFixes$Result {
    public final boolean ready;
    public final Intent open;

    /**
     * A null note throws here, before any field is set.
     */
    public HeadUnitFixes$Result(boolean ready, Intent open, HeadUnitFixes$Note note) {
        ExceptionsKt.checkNotNullParameter("note", note);
        this.ready = ready;
        this.open = open;
    }
}
