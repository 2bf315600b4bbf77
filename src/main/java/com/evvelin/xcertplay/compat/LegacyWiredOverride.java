/*
 * Exposes a lazily computed Boolean: forced wraps a SessionLogFile$$ExternalSyntheticLambda1 built
 * with argument 12, and getForced runs it on first read and then unboxes the cached result.
 */
package com.evvelin.xcertplay.compat;

import com.evvelin.xcertplay.SessionLogFile$$ExternalSyntheticLambda1;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class LegacyWiredOverride {
    public static final Lazy forced;

    static {
        SessionLogFile$$ExternalSyntheticLambda1 lambda;

        lambda = new SessionLogFile$$ExternalSyntheticLambda1(12);
        forced = LazyKt.lazy(lambda);
    }

    /** Whether legacy wired mode (raw descriptors plus usbfs) is forced. */
    public static boolean getForced() {
        return (Boolean) forced.getValue();
    }
}
