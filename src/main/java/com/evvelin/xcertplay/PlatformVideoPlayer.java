package com.evvelin.xcertplay;

import kotlin.SynchronizedLazyImpl;

/**
 * Each availability result is computed only on first access, under a lock, then cached for the
 * life of the process.
 */
public abstract class PlatformVideoPlayer {
    public static final SynchronizedLazyImpl videoViewAvailable$delegate;
    public static final SynchronizedLazyImpl codecPipelineAvailable$delegate;

    static {
        SessionLogFile$$ExternalSyntheticLambda1 videoViewCheck = new SessionLogFile$$ExternalSyntheticLambda1(2);
        videoViewAvailable$delegate = new SynchronizedLazyImpl(videoViewCheck);
        SessionLogFile$$ExternalSyntheticLambda1 codecPipelineCheck = new SessionLogFile$$ExternalSyntheticLambda1(3);
        codecPipelineAvailable$delegate = new SynchronizedLazyImpl(codecPipelineCheck);
    }
}
