package com.evvelin.xcertplay.media;

import java.lang.ref.WeakReference;

/** Diagnostic timings for returning to the CarPlay picture. */
public final class VisiblePictureTiming {
    /**
     * All state is static, so only one page is timed at a time; a newer shown call replaces the
     * earlier one.
     */
    private static long shownAt;
    private static long keyFrameAt;
    // The page whose return is being timed; cleared once a result has been reported.
    private static WeakReference<Object> page;

    private VisiblePictureTiming() { }

    // Starts timing a return for the given page; no keyframe has been requested yet.
    public static void shown(Object o, long now) { page = new WeakReference<>(o); shownAt = now; keyFrameAt = -1L; }

    /**
     * The stored page is compared by identity and held weakly, so once it has been collected
     * nothing is pending.
     */
    public static boolean pending(Object o) { return page != null && page.get() == o; }

    // Records only the first keyframe request after the page was shown.
    public static void requested(Object o, long now) {
        if (pending(o) && keyFrameAt < 0L) keyFrameAt = now;
    }

    // Reports the time to the first visible frame, once per shown page.
    public static String updated(Object o, long now) {
        if (!pending(o)) return null;
        page = null;
        // For example, shown at 1000 with a keyframe at 1040 gives "40ms"; -1 means no keyframe
        // was requested.
        String key = keyFrameAt < 0L ? "none before update" : (keyFrameAt - shownAt) + "ms";
        return "CarPlay return: first visible texture update after " + (now - shownAt)
                + "ms, keyframe queued after " + key;
    }

    // Reports a page hidden again before any frame reached the screen.
    public static String hidden(Object o, long now) {
        if (!pending(o)) return null;
        page = null;
        return "CarPlay return: hidden again after " + (now - shownAt)
                + "ms without a visible texture update";
    }
}
