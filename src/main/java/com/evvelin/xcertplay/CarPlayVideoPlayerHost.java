/*
 * Contract between CarPlayVideo and a video view: attach once with a container and an error
 * callback, then load, rate, seek and skip calls, position and state reads, and release to detach.
 */
package com.evvelin.xcertplay;

import android.widget.FrameLayout;

import com.evvelin.xcertplay.airplay.VideoInCar;
import com.evvelin.xcertplay.compat.InterfaceScopeLambda;

/**
 * What {@link CarPlayVideo} needs from the view that plays the video.
 */
public interface CarPlayVideoPlayerHost {
    void attach(CarPlayVideoActivity activity, FrameLayout container, InterfaceScopeLambda onError);
    void load(int seekMillis, String url);
    void applyRate(boolean playing);
    void applySeek(int millis);
    void skip(int deltaMillis);
    void release();
    Integer currentPositionMillis();
    VideoInCar.PlayerState state();
}
