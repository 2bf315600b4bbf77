/*
 * Watches a host activity after each restart for its first video data and, at most once per
 * restart generation, may ask the home page to open the projection when that page is focused on
 * its home or connection view and the host is not in front. Per-host Attempt state records whether
 * a picture rendered and a short hold window that holdForFirstFrame reports to the host.
 * pictureStatus separately turns a no-surface failure with data seen into a waiting message.
 */
package com.renbedor.v11;

import android.os.SystemClock;
import android.util.Log;

import com.evvelin.xcertplay.CarPlayBackgroundSession;
import com.evvelin.xcertplay.CarPlayHostActivity;
import com.evvelin.xcertplay.ConnectionProgress;
import com.evvelin.xcertplay.DiPlayActivity;
import com.evvelin.xcertplay.HostLaunch;
import com.evvelin.xcertplay.QrBitmap;
import com.evvelin.xcertplay.media.FirstPictureCounters;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class VideoPresentation {
    /**
     * Weak keys let entries vanish with their activity; every access locks the map because
     * WeakHashMap itself is not synchronized.
     */
    static final WeakHashMap<CarPlayHostActivity, Attempt> attempts =
        new WeakHashMap<>();

    static DiPlayActivity home() {
        WeakReference<?> reference = HostLaunch.home;
        Object value = reference == null ? null : reference.get();
        return value instanceof DiPlayActivity ? (DiPlayActivity) value : null;
    }

    public static void watch(CarPlayHostActivity host) {
        final Attempt attempt;
        synchronized (attempts) {
            Attempt existing = attempts.get(host);
            // A repeat call for the same restart generation keeps the running poller; a new
            // generation replaces the attempt, and the older poller stops on its generation check.
            if (existing != null && existing.generation == host.restartGeneration) return;
            attempt = new Attempt(host.restartGeneration);
            attempts.put(host, attempt);
        }
        final WeakReference<CarPlayHostActivity> reference =
            new WeakReference<>(host);
        // The runnable holds the host only weakly and reschedules itself every 250 ms until a
        // picture renders or 120 s have passed since the attempt was created.
        host.mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                CarPlayHostActivity active = reference.get();
                if (active == null || active.hostDestroyed || active.isFinishing()
                    || active.shuttingDown.get()
                    || active.restartGeneration != attempt.generation
                    || HostLaunch.userStopped) return;
                FirstPictureCounters picture = active.sink == null
                    ? null : active.sink.mainPicture;
                // Once rendering is seen the hold window is cleared and polling ends without
                // rescheduling.
                if (picture != null && picture.rendered) {
                    attempt.rendered = true;
                    attempt.holdUntil = 0L;
                    return;
                }
                boolean frame = picture != null && picture.bytes.get() > 0L;
                if (frame && !attempt.handled
                    && CarPlayBackgroundSession.INSTANCE.isOwner(active)) {
                    DiPlayActivity page = home();
                    boolean focused = page != null && !page.isFinishing()
                        && page.hasWindowFocus();
                    boolean onHome = page != null
                        && ("home".equals(page.page) || "connection".equals(page.page));
                    boolean modalVisible = active.handshakeResetInProgress
                        || QrBitmap.isOpen();
                    // During a handshake reset the attempt stays unhandled, so the decision is
                    // retried on a later tick; once decided, it is not re-evaluated for this
                    // generation.
                    if (!active.handshakeResetInProgress) {
                        // The owned, stopped and destroyed arguments are constants because those
                        // conditions were already checked above, and modalVisible here reduces to
                        // the QR dialog state.
                        boolean open = VideoPresentationPolicy.shouldOpen(
                            true,
                            false,
                            active.inFront,
                            focused,
                            onHome,
                            modalVisible,
                            false);
                        attempt.handled = true;
                        if (open) {
                            // open can only be true when focused, which requires a non-null page.
                            // The 10 s window is what holdForFirstFrame reports, and a failed open
                            // clears it.
                            attempt.holdUntil = SystemClock.elapsedRealtime() + 10000L;
                            Log.i("CarUp-VideoPresentation",
                                "First video received; opening from visible home once");
                            try {
                                page.openProjection(false);
                            } catch (RuntimeException exception) {
                                attempt.holdUntil = 0L;
                                Log.w("CarUp-VideoPresentation",
                                    "Could not present CarPlay", exception);
                            }
                        } else {
                            Log.i("CarUp-VideoPresentation",
                                "First video received; preserving current screen");
                        }
                    }
                }
                if (SystemClock.elapsedRealtime() - attempt.started < 120000L
                    && !attempt.rendered) {
                    active.mainHandler.postDelayed(this, 250L);
                }
            }
        }, 250L);
    }

    /**
     * Whether the host should keep waiting for its first rendered frame after
     * the home page opened the projection, within the current hold window.
     */
    public static boolean holdForFirstFrame(CarPlayHostActivity host) {
        Attempt attempt;
        synchronized (attempts) {
            attempt = attempts.get(host);
        }
        // A missing attempt, a stale generation, or an unset (zero) or expired holdUntil each make
        // this false.
        return attempt != null
            && attempt.generation == host.restartGeneration
            && !attempt.rendered
            && SystemClock.elapsedRealtime() < attempt.holdUntil
            && !HostLaunch.userStopped
            && !host.shuttingDown.get()
            && !QrBitmap.isOpen();
    }

    public static ConnectionProgress.Picture pictureStatus(ConnectionProgress.Picture picture) {
        // Only a no-surface failure with data seen is replaced; any other status, including null,
        // is returned as given, and the Chinese text is used when no home page is reachable.
        if (picture == null || !VideoPresentationPolicy.waitingForSurface(
            picture.failedCode, picture.dataSeen)) return picture;
        DiPlayActivity page = home();
        String message = page == null ? "已连接，等待显示画面"
            : Home.lang(page, "已连接，等待显示画面", "Connected, waiting for the display");
        return new ConnectionProgress.Picture(message, null, null, true);
    }

    static final class Attempt {
        final int generation;
        /**
         * Fixed at creation, this bounds the 120 s polling window.
         */
        final long started = SystemClock.elapsedRealtime();
        long holdUntil;
        boolean rendered;
        boolean handled;
        Attempt(int generation) { this.generation = generation; }
    }
}
