package com.evvelin.xcertplay.media;

import android.media.AudioManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Audio focus arbitration between the active streams. The highest-priority
 * eligible channel among the active streams holds the single main focus
 * (phone &gt; media &gt; assistant). Navigation claims its own focus only
 * while it is the only active channel.
 */
public final class AudioFocusMachine {

    /**
     * Main-focus priority order. {@link AudioChannel#NAVIGATION} is absent:
     * it is handled by its own request track.
     */
    public static final List<AudioChannel> PRIORITY =
            Arrays.asList(AudioChannel.PHONE, AudioChannel.MEDIA, AudioChannel.ASSISTANT);

    public final @NotNull AudioFocusPort port;
    /** Whether MEDIA streams may take the main focus. */
    public final boolean mediaFocus;

    /**
     * The first registered stream of the winning channel is the one the request uses. Putting an
     * existing key again changes its channel but keeps its position.
     */
    public final @NotNull LinkedHashMap<Object, AudioChannel> streams = new LinkedHashMap<>(); // key -> channel
    public AudioChannel held;                                   // channel the main focus is held for
    public int heldStream = -1;                                                     // stream the focus was requested with
    public boolean lost;                                        // focus was lost
    public boolean ducked;                                      // focus loss that allows ducking
    public volatile boolean refused;                            // last focus request was refused
    public long refusedAtMillis = -1L;                          // time of the last refusal, for the retry

    public boolean navigationHeld;

    public AudioFocusMachine(boolean mediaFocus, @NotNull AudioFocusPort port) {
        this.mediaFocus = mediaFocus;
        this.port = port;
    }

    /** Whether a channel may hold the main focus. */
    public final boolean eligible(@NotNull AudioChannel channel) {
        switch (channel) {
            case NAVIGATION: return false;
            case PHONE:      return true;
            case MEDIA:      return mediaFocus;
            case ASSISTANT:  return true;
        }
        throw new kotlin.NoWhenBranchMatchedException();
    }

    /**
     * Applies an audio focus change. Returns the volume to apply, or null to
     * leave the volume unchanged.
     */
    public final synchronized @Nullable Float onFocusChange(int change) {
        // GAIN clears both loss and duck and restores full volume. CAN_DUCK lowers the volume to
        // 0.2 without marking the focus lost. LOSS and LOSS_TRANSIENT keep the volume and the
        // ducked flag. Any other change is ignored.
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            lost = false;
            ducked = false;
            return 1.0f;
        }
        if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            ducked = true;
            return 0.2f;
        }
        if (change == AudioManager.AUDIOFOCUS_LOSS
                || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            lost = true;
        }
        return null;
    }

    /**
     * Requests or abandons focus for the current streams. Returns true when a
     * new grant ended a duck.
     */
    public final boolean refresh(boolean retry, long nowMillis) {
        // Not synchronized itself; it relies on the synchronized methods of this class that call
        // it.
        boolean changed = false;
        AudioChannel want = null;
        // The first eligible channel in PRIORITY that has a stream wins. PHONE beats MEDIA, and
        // with mediaFocus false a MEDIA stream yields to ASSISTANT.
        for (AudioChannel channel : PRIORITY) {
            if (eligible(channel) && streams.values().contains(channel)) {
                want = channel;
                break;
            }
        }
        if (want == null) {
            // Nobody eligible: release the main focus and clear loss and
            // refusal state.
            if (held != null) port.abandon();
            held = null;
            heldStream = -1;
            lost = false;
            refused = false;
        } else {
            Map.Entry<Object, AudioChannel> wantEntry = null;
            for (Map.Entry<Object, AudioChannel> element : streams.entrySet()) {
                if (element.getValue() == want) {
                    wantEntry = element;
                    break;
                }
            }
            if (wantEntry == null) {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }
            Object key = wantEntry.getKey();
            AudioChannel wanted = want;
            int streamId = port.streamFor(want, key);
            // A lost focus is re-requested for the same holder only on retry.
            if (held == wanted
                    && heldStream == streamId && (!lost || !retry)) {
                // Focus is already held for this channel and stream.
            } else {
                // NAVIGATION never reaches this switch: it is ineligible and absent from PRIORITY.
                int gainType;
                switch (want) {
                    case MEDIA:
                        gainType = AudioManager.AUDIOFOCUS_GAIN;
                        break;
                    case PHONE:
                        gainType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
                        break;
                    case ASSISTANT:
                    case NAVIGATION:
                        gainType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
                        break;
                    default:
                        throw new kotlin.NoWhenBranchMatchedException();
                }
                int result = port.request(wanted, gainType, key);
                // Any other result, including a delayed grant, counts as refused.
                if (result == 1) { // AUDIOFOCUS_REQUEST_GRANTED
                    held = want;
                    heldStream = streamId;
                    lost = false;
                    refused = false;
                    if (ducked) {
                        ducked = false;
                        changed = true;
                    }
                } else {
                    // With the holder cleared, the next refresh requests again whatever retry is.
                    // The 2 s limit applies only through retryIfRefused.
                    held = null;
                    heldStream = -1;
                    refused = true;
                    refusedAtMillis = nowMillis;
                }
            }
        }
        // Navigation focus is a separate claim, held only while navigation is
        // the only active channel.
        Object navigationKey = null;
        for (Map.Entry<Object, AudioChannel> element : streams.entrySet()) {
            if (element.getValue() == AudioChannel.NAVIGATION) {
                navigationKey = element.getKey();
                break;
            }
        }
        boolean navigationActive = false;
        if (navigationKey != null) {
            navigationActive = true;
            for (AudioChannel channel : streams.values()) {
                if (channel != AudioChannel.NAVIGATION) {
                    navigationActive = false;
                    break;
                }
            }
        }
        // Acts only on transitions. navigationHeld is set whatever requestNavigation returns.
        if (navigationActive && !navigationHeld) {
            port.requestNavigation(navigationKey);
            navigationHeld = true;
        } else if (!navigationActive && navigationHeld) {
            port.abandonNavigation();
            navigationHeld = false;
        }
        return changed;
    }

    /** Forgets all streams and releases focus. */
    public final synchronized void releaseAll() {
        streams.clear();
        refresh(false, 0L);
    }

    /** Retries a refused focus request, at most once every 2 s. */
    public final synchronized boolean retryIfRefused(long nowMillis) {
        // Example: after a refusal at 10_000, a call at 11_500 returns false and a call at 12_000
        // retries. The timestamp moves before refreshing.
        if (!refused || nowMillis - refusedAtMillis < 2_000L) return false;
        refusedAtMillis = nowMillis;
        return refresh(true, nowMillis);
    }

    /** Registers an active stream and re-arbitrates focus. */
    public final synchronized boolean started(@NotNull AudioChannel channel, @NotNull Object key) {
        streams.put(key, channel);
        // Retry is passed only for eligible channels, so starting such a stream re-requests a lost
        // focus. A refusal here records time 0, so the next retryIfRefused at 2000 ms or later
        // retries at once.
        return refresh(eligible(channel), 0L);
    }

    /** Removes a stream; focus is re-arbitrated only if it was registered. */
    public final synchronized boolean stopped(@NotNull Object key) {
        if (streams.remove(key) == null) return false;
        return refresh(false, 0L);
    }
}
