/*
 * Plays a video URL in a VideoView placed behind the other views of a given container, and answers
 * the host calls that CarPlayVideo makes. attach must run first: until it sets video, load,
 * applyRate and skip do nothing and state reports an empty player. load sets the URI and parks any
 * start offset in the shared static CarPlayVideo.pendingSeekMillis. The prepared listener then
 * stores the MediaPlayer, sets prepared, applies and clears that offset, and starts or pauses
 * according to CarPlayVideo.playing. release stops playback and resets all four fields, so a later
 * attach and load start fresh.
 */
package com.evvelin.xcertplay;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.evvelin.xcertplay.airplay.VideoInCar;
import com.evvelin.xcertplay.compat.InterfaceScopeLambda;
import com.evvelin.xcertplay.compat.RealApi;

import java.util.Objects;

/**
 * The {@link android.widget.VideoView} based {@link CarPlayVideoPlayerHost} used by {@link CarPlayVideo}.
 */
public final class CarPlayVideoMpHost implements CarPlayVideoPlayerHost {

    /**
     * Set by attach and cleared by release; null means the host is detached and most calls return
     * early.
     */
    public VideoView video;
    /**
     * The player handed over by the prepared listener; load clears it, so until the new source is
     * ready seeks go to the view instead.
     */
    public MediaPlayer player;
    public String loadedUrl;
    /**
     * Gates seeks, skip and position reads; it is false from load until the prepared listener
     * runs.
     */
    public boolean prepared;

    @Override
    public void attach(CarPlayVideoActivity activity, FrameLayout container, InterfaceScopeLambda onError) {
        Objects.requireNonNull(container, "container");
        final VideoView videoView = new VideoView(activity);
        video = videoView;
        // index 0: behind any views already in the container
        container.addView(videoView, 0, new FrameLayout.LayoutParams(-1, -1));
        container.setBackgroundColor(-16777216);
        videoView.setOnPreparedListener(mediaPlayer -> {
            player = mediaPlayer;
            prepared = true;

            // apply a seek that was requested before the player was ready
            Number pendingSeekMillis = CarPlayVideo.pendingSeekMillis;
            if (pendingSeekMillis != null) {
                int millis = pendingSeekMillis.intValue();
                seekExactly(millis);
                CarPlayVideo.pendingSeekMillis = null;
            }

            applyRate(CarPlayVideo.playing);
        });

        // map the platform error extra to the error code reported to the sender
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            Log.w("DiPlay-Video", "player error extra=" + extra);
            int errorCode;
            // Platform extras fall into three groups: the first pair gives -12927, the second pair
            // gives -17221, and any other extra gives -12911. The what argument is not used.
            if (extra != -1010 && extra != -1007) {
                if (extra != -1004 && extra != -110) {
                    errorCode = -12911;
                } else {
                    errorCode = -17221;
                }
            } else {
                errorCode = -12927;
            }
            onError.invoke(Integer.valueOf(errorCode), null);
            // Returning true tells the platform this listener has handled the error.
            return true;
        });
    }

    @Override
    public void load(int seekMillis, String url) {
        Objects.requireNonNull(url, "url");
        VideoView videoView = video;
        if (videoView == null) return;

        // Loading the URL that is already loaded does nothing, and its seekMillis is ignored as
        // well.
        if (url.equals(loadedUrl)) return;

        loadedUrl = url;
        prepared = false;
        player = null;
        videoView.setVideoURI(Uri.parse(url));
        // Only a positive offset is kept; zero or a negative value clears any offset left over
        // from an earlier load.
        if (seekMillis > 0) {
            CarPlayVideo.pendingSeekMillis = Integer.valueOf(seekMillis);
        } else {
            CarPlayVideo.pendingSeekMillis = null;
        }
    }

    @Override
    public void applyRate(boolean playing) {
        VideoView videoView = video;
        if (videoView == null) return;
        if (playing) videoView.start();
        else videoView.pause();
    }

    @Override
    public void applySeek(int millis) {
        // A seek made before preparation is dropped, not queued; only the offset from load
        // survives until prepare.
        if (!prepared) return;
        seekExactly(millis);
    }

    @Override
    public void skip(int deltaMillis) {
        VideoView videoView = video;
        if (videoView == null) return;
        if (!prepared) return;
        int target = videoView.getCurrentPosition() + deltaMillis;
        int duration = videoView.getDuration();
        // The target is clamped to 0..duration, and a negative duration counts as 0. At 110000 ms
        // with +30000 and a 120000 ms duration, the seek lands at 120000; at 5000 ms with -10000,
        // it lands at 0.
        seekExactly(Math.max(0, Math.min(target, duration < 0 ? 0 : duration)));
    }

    @Override
    public void release() {
        // Any failure from stopPlayback is swallowed so that the fields below are still reset.
        try {
            VideoView videoView = video;
            if (videoView != null) videoView.stopPlayback();
        } catch (Throwable th) {
        }
        video = null;
        player = null;
        prepared = false;
        loadedUrl = null;
    }

    @Override
    public Integer currentPositionMillis() {
        VideoView videoView = video;
        // Null, not 0, signals that no position is known yet.
        if (videoView == null || !prepared) return null;
        return Integer.valueOf(videoView.getCurrentPosition());
    }

    @Override
    public VideoInCar.PlayerState state() {
        VideoView videoView = video;
        if (videoView == null) return new VideoInCar.PlayerState(false, false, 0.0d, 0.0d, 0.0d);

        boolean prepared = this.prepared;
        boolean playing = videoView.isPlaying();
        double currentPosition = videoView.getCurrentPosition();
        double position = currentPosition / 1000.0d;

        double duration = 0.0d;
        // Both values are in seconds and are 0 until prepared; the buffered value scales the
        // duration by the buffer percentage, so 120000 ms at 50 percent gives 120.0 and 60.0.
        double duration2 = this.prepared ? Math.max(videoView.getDuration(), 0) / 1000.0d : 0.0d;
        if (this.prepared) {
            int duration3 = videoView.getDuration();
            double d = duration3 < 0 ? 0 : duration3;
            double d2 = d / 1000.0d * videoView.getBufferPercentage();
            duration = d2 / 100.0d;
        }
        return new VideoInCar.PlayerState(prepared, playing, position, duration2, duration);
    }

    /**
     * Seek in what the player is showing. From API 26 this asks for the closest frame through
     * {@code seekTo(long, int)}; otherwise, or if that call fails, it falls back to the plain seek.
     */
    public void seekExactly(int millis) {
        // seekTo(long, int) is looked up by reflection; mode 3 is SEEK_CLOSEST
        MediaPlayer player = this.player;
        // With no player known yet, the else branch seeks the VideoView directly at any API level.
        if (player != null && RealApi.SDK_INT >= 26) {
            try {
                java.lang.reflect.Method seekTo = MediaPlayer.class.getMethod("seekTo", Long.TYPE, Integer.TYPE);
                seekTo.invoke(player, Long.valueOf(millis), 3);
            } catch (Throwable th) {
                player.seekTo(millis);
            }
        } else {
            if (player != null) {
                player.seekTo(millis);
                return;
            }
            VideoView videoView = video;
            if (videoView != null) videoView.seekTo(millis);
        }
    }
}
