/*
 * Outcome variant meaning nothing newer is published; it holds no fields.
 */
package com.evvelin.xcertplay.update;

import kotlin.ResultKt;

/**
 * Nothing newer is published than what is installed.
 */
public final class UpdateChecker$Outcome$UpToDate extends ResultKt {
    public UpdateChecker$Outcome$UpToDate(UpdateManifest manifest) {}
}
