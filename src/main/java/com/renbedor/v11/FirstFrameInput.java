/*
 * Keeps, per VideoDecoder, either the elapsed-realtime of its first submitted input or the marker
 * -1 for waiting on a key frame. waitingForKeyFrame and submitted fill the map.
 * afterKeyFrameRequest, reason and timeoutDetail look up the main-screen decoder of the activity's
 * sink through firstInput, and use its entry to choose the next key-frame recovery step and how a
 * timeout is reported. reset drops a decoder's entry so tracking can start over.
 */
package com.renbedor.v11;

import android.os.SystemClock;

import com.evvelin.xcertplay.CarPlayHostActivity;
import com.evvelin.xcertplay.media.AndroidMediaSink;
import com.evvelin.xcertplay.media.FirstPictureCounters;
import com.evvelin.xcertplay.media.VideoDecoder;

import java.util.WeakHashMap;

/**
 * Tracks when input was first submitted to the main decoder while its first
 * picture is still awaited.
 */
public final class FirstFrameInput {
    private static final int MAIN_SCREEN = 110;
    /**
     * Negative sentinels cannot clash with a recorded time, because elapsedRealtime is never
     * negative. firstInput gives NO_INPUT when there is no entry and NO_DECODER when no suitable
     * main decoder exists.
     */
    private static final long NO_INPUT = -2, NO_DECODER = -3, WAITING_KEYFRAME = -1;
    private static final String KEYFRAME_TIMEOUT = "WL-37-KEYFRAME";
    private static final int WAIT = 0, REQUEST_KEYFRAME = 1, ALLOW_DOWNGRADE = 2;
    private static final long DECODER_WAIT_MS = 5000;
    private static final WeakHashMap<VideoDecoder, Long> firstInputs =
            new WeakHashMap<VideoDecoder, Long>();

    private FirstFrameInput() {
    }

    public static synchronized void reset(VideoDecoder decoder) {
        firstInputs.remove(decoder);
    }

    public static void waitingForKeyFrame(VideoDecoder decoder) {
        // Nothing is recorded once the decoder has no surface or has already decoded or rendered a
        // picture.
        if (!awaitingPicture(decoder)) return;
        synchronized (FirstFrameInput.class) {
            // Only marks a decoder that has no entry, so a recorded submit time is never turned
            // back into the marker.
            if (!firstInputs.containsKey(decoder)) firstInputs.put(decoder, WAITING_KEYFRAME);
        }
    }

    public static void submitted(VideoDecoder decoder) {
        if (!awaitingPicture(decoder)) return;
        synchronized (FirstFrameInput.class) {
            Long first = firstInputs.get(decoder);
            // Later submits keep the first time. A WAITING_KEYFRAME marker is replaced, because
            // the unboxed value compares equal to -1.
            if (first == null || first == WAITING_KEYFRAME) {
                firstInputs.put(decoder, SystemClock.elapsedRealtime());
            }
        }
    }

    /** Returns WAIT, REQUEST_KEYFRAME or ALLOW_DOWNGRADE. */
    public static int afterKeyFrameRequest(CarPlayHostActivity activity, int requestsSoFar) {
        long first = firstInput(activity);
        // Example: first input at 10000 ms and now 15200 ms gives 5200 >= 5000, so
        // ALLOW_DOWNGRADE; at 12000 ms the result is WAIT.
        if (first >= 0) {
            return SystemClock.elapsedRealtime() - first >= DECODER_WAIT_MS
                    ? ALLOW_DOWNGRADE : WAIT;
        }
        // With no submit time recorded, another key frame is requested only when a main decoder
        // exists and requestsSoFar equals 1; any other case is WAIT.
        return first != NO_DECODER && requestsSoFar == REQUEST_KEYFRAME
                ? REQUEST_KEYFRAME : WAIT;
    }

    public static String reason(CarPlayHostActivity activity, String reason) {
        // The decode timeout becomes the key-frame timeout only while the main decoder is still
        // marked as waiting for a key frame, with no input submitted since.
        return "WL-37-DECODE".equals(reason) && firstInput(activity) == WAITING_KEYFRAME
                ? KEYFRAME_TIMEOUT : reason;
    }

    public static String timeoutDetail(CarPlayHostActivity activity, String reason, String detail) {
        if (!KEYFRAME_TIMEOUT.equals(reason)) return detail;
        // Chinese text for a zh locale, English for any other.
        return "zh".equals(activity.getResources().getConfiguration().locale.getLanguage())
                ? "已收到视频，等待可解码的关键帧超时。"
                : "Video arrived, but the wait for a decodable key frame timed out.";
    }

    private static synchronized long firstInput(CarPlayHostActivity activity) {
        AndroidMediaSink current = activity.sink;
        if (activity.activeAirPlaySession == null || current == null
                || !current.mainPicture.hasSurface) {
            return NO_DECODER;
        }
        VideoDecoder decoder = (VideoDecoder) current.videoDecoders.get(MAIN_SCREEN);
        // The decoder must be running, still awaiting its first picture, and bound to the sink's
        // own main picture counters.
        if (decoder == null || !decoder.running || !awaitingPicture(decoder)
                || decoder.picture != current.mainPicture) return NO_DECODER;
        Long first = firstInputs.get(decoder);
        return first == null ? NO_INPUT : first;
    }

    private static boolean awaitingPicture(VideoDecoder decoder) {
        FirstPictureCounters counters = decoder.picture;
        return counters != null && counters.hasSurface
                && !counters.decoded && !counters.rendered;
    }
}
