package com.evvelin.xcertplay.compat;

import com.evvelin.xcertplay.SessionLogFile$$ExternalSyntheticLambda1;

import kotlin.SynchronizedLazyImpl;

public abstract class LegacyWiredOverride {
    /**
     * The value is computed once, on first access, under a lock.
     */
    public static final SynchronizedLazyImpl forced$delegate;

    static {
        SessionLogFile$$ExternalSyntheticLambda1 lambda;

        lambda = new SessionLogFile$$ExternalSyntheticLambda1(12);
        forced$delegate = new SynchronizedLazyImpl(lambda);
    }
}
