package com.evvelin.xcertplay;

import kotlin.ExceptionsKt;

/** The model behind one button under a status row. */
public final class ConnectionUi$Button {
    public final String label;
    public final ConnectionUi$RowAction action;
    public final boolean primary;

    /**
     * Only action is null-checked; label is stored as given.
     */
    public ConnectionUi$Button(String label, ConnectionUi$RowAction action, boolean primary) {
        ExceptionsKt.checkNotNullParameter("action", action);
        this.label = label;
        this.action = action;
        this.primary = primary;
    }
}
