/*
 * Outcome variant for a check that could not finish; the constructor rejects a null reason before
 * storing it.
 */
package com.evvelin.xcertplay.update;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;

/** The check could not complete; reason says why. */
public final class UpdateChecker$Outcome$Failed extends ResultKt {
    public final String reason;

    public UpdateChecker$Outcome$Failed(String reason) {
        ExceptionsKt.checkNotNullParameter("reason", reason);
        this.reason = reason;
    }
}
