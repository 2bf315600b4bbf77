/*
 * Checked exception for an unparseable manifest; the JSON parser raises it with messages such as
 * "expected ':' (at offset 12)".
 */
package com.evvelin.xcertplay.update;

import kotlin.ExceptionsKt;

/**
 * Thrown when the update manifest cannot be parsed.
 */
public final class UpdateManifest$MalformedException extends Exception {
    public UpdateManifest$MalformedException(String message) {
        super(message);
        ExceptionsKt.checkNotNullParameter("message", message);
    }
}
