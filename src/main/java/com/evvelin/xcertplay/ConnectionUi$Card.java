package com.evvelin.xcertplay;

import java.io.Serializable;
import java.security.cert.CRLSelector;
import java.security.cert.X509CRLSelector;

import kotlin.ExceptionsKt;

/** The model behind one card: a hint, an optional label and the action it sends back. */
public final class ConnectionUi$Card {
    public final Object hint;
    public boolean warn;
    public Object label;
    public boolean enabled;
    public Serializable action;

    /**
     * Selector form: hint holds a clone of the selector rather than the caller's object, and every
     * other field starts null or false.
     */
    public ConnectionUi$Card(X509CRLSelector selector) {
        this.warn = false;
        this.label = null;
        this.action = null;
        this.enabled = false;
        this.hint = (CRLSelector) selector.clone();
    }

    /**
     * hint and action are required; label is not checked and may be null.
     */
    public ConnectionUi$Card(String hint, boolean warn, String label, boolean enabled, ConnectionUi$CardAction action) {
        ExceptionsKt.checkNotNullParameter("hint", hint);
        ExceptionsKt.checkNotNullParameter("action", action);
        this.hint = hint;
        this.warn = warn;
        this.label = label;
        this.enabled = enabled;
        this.action = action;
    }
}
