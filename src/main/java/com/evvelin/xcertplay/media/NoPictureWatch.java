package com.evvelin.xcertplay.media;

/**
 * Holds two nanosecond timestamps and an input count, with a three-way Verdict.
 */
public final class NoPictureWatch {
    public long armedAtNs;
    public long askedAtNs;
    public int inputs;

    public enum Verdict {
        WAIT,
        ASK_KEY_FRAME,
        RESTART_DECODER;

        Verdict() {
        }
    }
}
