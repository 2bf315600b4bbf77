package com.renbedor.v11;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.carup.car.R;
import com.evvelin.xcertplay.CarPlayHostActivity;
import com.evvelin.xcertplay.DiPlayActivity;

/**
 * The automatic video profile: when on (preference {@code carup_video_auto}, the default), the
 * session picks the video size and frame rate that the car's decoder plays, falling back after
 * decoder rejections ({@link VideoHistory}); the resolution slider is then only a ceiling.
 */
public final class AutoVideo {
    static final String KEY = "carup_video_auto";
    static final String TAG = "carup-auto-video";

    private AutoVideo() {}

    /** One playback's automatic choice: its key, how often it was retried and the profile in use. */
    public static final class State {
        public final String key;
        public int retries;
        public VideoPolicy.Profile profile;

        public State(String key, VideoPolicy.Profile profile) {
            this.key = key;
            this.profile = profile;
        }
    }

    /**
     * A playback's preflight of the profile chosen for {@code key} (the screen and its size); a
     * remembered fallback ("w,h,fps") is the profile that the session asks for.
     */
    public static State preflight(CarPlayHostActivity host, String key, VideoPolicy.Profile profile) {
        State state = new State(key, profile);
        String fallback = VideoHistory.candidate(host, state, profile);
        if (fallback != null) {
            String[] p = fallback.split(",");
            state.profile = new VideoPolicy.Profile(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        }
        return state;
    }

    /**
     * The playback's video recovery after {@code error}: the next lower ceiling (percent of
     * {@code fullWidth}) to start the session again under, one more retry, or 0 with the automatic
     * profile off or once the ceiling no longer gets smaller.
     */
    public static int recovering(CarPlayHostActivity host, State state, String error, int fullWidth) {
        VideoHistory.recovering(host, state, error);
        int ceiling = VideoPolicy.nextCeiling(state.profile.width, fullWidth);
        if (!enabled(host) || ceiling >= (int) ((long) state.profile.width * 100 / fullWidth)) return 0;
        state.retries++;
        return ceiling;
    }

    /** The playback's picture has been stable: its profile is remembered or a fallback forgotten. */
    public static void stable(CarPlayHostActivity host, State state) {
        VideoHistory.stable(host, state);
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("xcertplay_airplay", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context context) {
        return preferences(context).getBoolean(KEY, true);
    }

    /** Adds the switch to the display card, right after the resolution slider. */
    public static void settingsPage(final DiPlayActivity activity, View root) {
        LinearLayout card = Home.sectionCardView(root,
                activity.getString(R.string.display_and_performance));
        if (card == null || Home.findTag(card, TAG) != null) return;
        LinearLayout holder = Home.col(activity);
        holder.setTag(TAG);
        activity.toggle(holder, activity.getString(R.string.auto_video),
                activity.getString(R.string.auto_video_desc), enabled(activity), on -> {
                    preferences(activity).edit().putBoolean(KEY, on).apply();
                    activity.offerReconnect(KEY);
                    activity.render();
                    return kotlin.Unit.INSTANCE;
                });
        int index = card.getChildCount();
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof SeekBar) {
                index = i + 1;
                break;
            }
        }
        card.addView(holder, index, new LinearLayout.LayoutParams(-1, -2));
    }
}
