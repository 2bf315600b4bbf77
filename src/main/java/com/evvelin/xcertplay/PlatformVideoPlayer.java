/*
 * Holds two lazily computed flags telling which video playback path is usable on this device. Each
 * check runs on first read, and the cached result is returned on every later call.
 */
package com.evvelin.xcertplay;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class PlatformVideoPlayer {
    public static final Lazy videoViewAvailable;
    public static final Lazy codecPipelineAvailable;

    static {
        // The argument, 2 or 3, selects which check the shared lambda class runs. kotlin.Lazy's
        // default mode computes each value once, even under concurrent first reads.
        SessionLogFile$$ExternalSyntheticLambda1 videoViewCheck = new SessionLogFile$$ExternalSyntheticLambda1(2);
        videoViewAvailable = LazyKt.lazy(videoViewCheck);
        SessionLogFile$$ExternalSyntheticLambda1 codecPipelineCheck = new SessionLogFile$$ExternalSyntheticLambda1(3);
        codecPipelineAvailable = LazyKt.lazy(codecPipelineCheck);
    }

    /** Whether the VideoView player can play here. */
    public static boolean getVideoViewAvailable() {
        return (Boolean) videoViewAvailable.getValue();
    }

    /** Whether the MediaExtractor / MediaCodec pipeline can play here. */
    public static boolean getCodecPipelineAvailable() {
        return (Boolean) codecPipelineAvailable.getValue();
    }
}
