package com.evvelin.xcertplay.media;

import android.view.Surface;

/** A job for a video decoder's queue: a frame to decode, a resync marker or a surface change. */
public interface VideoJob {

    /** One access unit as NAL units. */
    final class Frame implements VideoJob {
        public final byte[] nalus;

        public Frame(byte[] nalus) {
            this.nalus = nalus;
        }
    }

    /** Marks that queued frames were dropped, so decoding must restart from a key frame. */
    final class Resync implements VideoJob {
        public static final Resync INSTANCE = new Resync();

        private Resync() {
        }
    }

    /** The output surface changed; null when it went away. */
    final class SurfaceChanged implements VideoJob {
        public final Surface surface;

        public SurfaceChanged(Surface surface) {
            this.surface = surface;
        }
    }
}
