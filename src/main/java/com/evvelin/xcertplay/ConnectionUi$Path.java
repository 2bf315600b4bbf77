package com.evvelin.xcertplay;

import kotlin.ExceptionsKt;

/** One connection path with its state dot. */
public final class ConnectionUi$Path {
    public final String text;
    public final ConnectionUi$Dot dot;

    /**
     * Only dot is required; text is stored as given and may be null.
     */
    public ConnectionUi$Path(String text, ConnectionUi$Dot dot) {
        ExceptionsKt.checkNotNullParameter("dot", dot);
        this.text = text;
        this.dot = dot;
    }
}
