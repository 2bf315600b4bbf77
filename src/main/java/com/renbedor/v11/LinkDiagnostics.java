/*
 * Records connection-recovery milestones in process-wide static state and writes them into a
 * support snapshot. The session callbacks firstFrame, peerEof and closed fill one Timeline per
 * AirPlaySession. bindMedia and replaceRenderer point media renderers at that same Timeline, so
 * mediaUnderrun can time audio dropouts against the disconnect. The hotspot, wireless-timeout and
 * USB-read calls each store only their latest values. Every public mutator and snapshot is
 * synchronized on the class, so the maps and the "last" pointers change together.
 */
package com.renbedor.v11;

import android.os.SystemClock;

import com.evvelin.xcertplay.airplay.AirPlaySession;
import com.evvelin.xcertplay.media.AudioRenderer;
import com.evvelin.xcertplay.orchestration.WirelessHotspotMode;

import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** Small connection-recovery points for the support snapshot. */
public final class LinkDiagnostics {
    /**
     * Three-second window with two uses: the minimum picture age for pictureStable, and how long
     * after a disconnect an underrun still counts as following it.
     */
    private static final long AUDIO_AFTER_CLOSE_MS = 3_000;
    /**
     * Weak keys let an entry go once its session or renderer is otherwise unreachable. A Timeline
     * can still outlive its key through lastPicture, lastDisconnect or lastStreamDisconnect.
     */
    private static final WeakHashMap<AirPlaySession, Timeline> sessions = new WeakHashMap<>();
    private static final WeakHashMap<AudioRenderer, Timeline> renderers = new WeakHashMap<>();
    /**
     * -1 means hotspotReady has not been called yet, and snapshot then leaves out both hotspot
     * fields.
     */
    private static long hotspotReadyAt = -1;
    private static String hotspotMode;
    private static JSONObject lastWirelessTimeout;
    private static int usbReadNullCount;
    private static String usbReadResult;
    private static Timeline lastPicture;
    private static Timeline lastDisconnect;
    private static Timeline lastStreamDisconnect;

    private LinkDiagnostics() { }
    /* Recognises the first-frame event by its message text. */
    public static boolean isFirstFrame(Object event) {
        return event instanceof String &&
                ("first frame rendered".equals(event) ||
                        ((String) event).startsWith("first frame rendered (software "));
    }

    /**
     * mode must be non-null here, since name() is called on it directly, unlike in
     * wirelessTimeout.
     */
    public static synchronized void hotspotReady(WirelessHotspotMode mode) {
        hotspotMode = mode.name();
        hotspotReadyAt = SystemClock.elapsedRealtime();
    }

    /**
     * Each call replaces the previous object, so only the most recent timeout is kept; null
     * Boolean arguments are written as JSON null by put.
     */
    public static synchronized void wirelessTimeout(WirelessHotspotMode mode, Boolean phoneJoined,
                                                    Boolean hotspotHasClients, boolean peerRequestedAirplay) {
        JSONObject value = new JSONObject();
        put(value, "at_elapsed_ms", SystemClock.elapsedRealtime());
        put(value, "mode", mode == null ? null : mode.name());
        put(value, "phone_joined", phoneJoined);
        put(value, "hotspot_has_clients", hotspotHasClients);
        put(value, "peer_requested_airplay", peerRequestedAirplay);
        lastWirelessTimeout = value;
    }

    public static synchronized void usbRead(String result) {
        /* Keep only a count and the last result. */
        usbReadResult = result;
        usbReadNullCount++;
    }

    /**
     * Holds the elapsed-realtime stamps for one session; -1 marks a stamp not yet taken, which is
     * why every check tests < 0 or >= 0.
     */
    private static final class Timeline {
        long firstFrame = -1;
        long ended = -1;
        String trigger;
        long lastDryBeforeEnd = -1;
        long firstDryAfterEnd = -1;
    }

    /**
     * Creates the Timeline on first use, so any callback may be the first to touch a session;
     * callers hold the class lock because WeakHashMap is not synchronized.
     */
    private static Timeline timeline(AirPlaySession session) {
        Timeline value = sessions.get(session);
        if (value == null) {
            value = new Timeline();
            sessions.put(session, value);
        }
        return value;
    }

    public static synchronized void firstFrame(AirPlaySession session) {
        /* Ignore frames that arrive for an already closed session. */
        if (session.closed.get()) return;
        Timeline value = timeline(session);
        // Only the first frame is stamped; later frames change neither firstFrame nor lastPicture.
        if (value.firstFrame < 0) {
            value.firstFrame = SystemClock.elapsedRealtime();
            lastPicture = value;
        }
    }

    /**
     * True once the open session's first frame has been shown for at least three seconds
     * without a disconnect.
     */
    static synchronized boolean pictureStable(AirPlaySession session) {
        // Example: first frame at 10000 ms and now 12500 gives 2500 < 3000, so false; from 13000
        // on it is true unless a disconnect has set ended.
        if (session == null || session.closed.get()) return false;
        Timeline value = sessions.get(session);
        return value != null && value.firstFrame >= 0 && value.ended < 0 &&
                SystemClock.elapsedRealtime() - value.firstFrame >= AUDIO_AFTER_CLOSE_MS;
    }

    public static synchronized void peerEof(AirPlaySession session) {
        // An EOF that arrives after the session closed is ignored, while closed() always reaches
        // disconnect, which keeps only the first trigger.
        if (!session.closed.get()) disconnect(session, "peer_eof");
    }

    public static synchronized void closed(AirPlaySession session) {
        disconnect(session, "session_closed");
    }

    private static void disconnect(AirPlaySession session, String trigger) {
        Timeline value = timeline(session);
        /* Keep the first disconnect trigger instead of letting a later callback overwrite it. */
        if (value.ended >= 0) return;
        value.ended = SystemClock.elapsedRealtime();
        value.trigger = trigger;
        lastDisconnect = value;
        // A disconnect that follows a shown picture is also kept separately, so a later failure
        // before any picture does not hide it in the snapshot.
        if (value.firstFrame >= 0) lastStreamDisconnect = value;
    }

    public static synchronized void bindMedia(
            AudioRenderer renderer, Object event) {
        // Only a "media" renderer bound to an AirPlaySession shares that session's Timeline; any
        // other binding drops whatever mapping the renderer had.
        if ("media".equals(renderer.format.audioType) &&
                event instanceof AirPlaySession) {
            renderers.put(renderer, timeline((AirPlaySession) event));
        } else {
            renderers.remove(renderer);
        }
    }

    public static synchronized void replaceRenderer(
            AudioRenderer previous,
            AudioRenderer replacement) {
        if (previous == null || !"media".equals(
                replacement.format.audioType)) return;
        // The replacement inherits the previous renderer's Timeline, and the previous entry stays
        // in the map.
        Timeline value = renderers.get(previous);
        if (value != null) renderers.put(replacement, value);
    }

    public static synchronized void mediaUnderrun(AudioRenderer renderer) {
        Timeline value = renderers.get(renderer);
        if (value == null) return;
        long now = SystemClock.elapsedRealtime();
        // Before the end, each underrun overwrites lastDryBeforeEnd, so it holds the latest one;
        // after the end, only the first underrun within 3000 ms is kept. Example: ended at 20000,
        // an underrun at 22500 is stored, but one at 23500 is not.
        if (value.ended < 0) value.lastDryBeforeEnd = now;
        else if (value.firstDryAfterEnd < 0 &&
                now - value.ended <= AUDIO_AFTER_CLOSE_MS) value.firstDryAfterEnd = now;
    }
    public static synchronized void snapshot(JSONObject root) {
        JSONObject value = new JSONObject();
        if (hotspotReadyAt >= 0) {
            put(value, "hotspot_ready_elapsed_ms", hotspotReadyAt);
            put(value, "hotspot_mode", hotspotMode);
        }
        // null when no wireless timeout has been recorded.
        put(value, "last_wireless_first_tcp_timeout", lastWirelessTimeout);
        put(value, "usb_read_null_count", usbReadNullCount);
        put(value, "last_usb_read_null_result", usbReadResult);
        if (lastPicture != null) {
            put(value, "last_picture_elapsed_ms", lastPicture.firstFrame);
        }
        put(value, "last_disconnect", disconnectJson(lastDisconnect));
        put(value, "last_disconnect_after_picture", disconnectJson(lastStreamDisconnect));
        put(root, "connection_recovery", value);
    }

    /**
     * Underrun values are offsets from the disconnect. Example: lastDryBeforeEnd 19200 with ended
     * 20000 gives -800, a negative value meaning before.
     */
    private static JSONObject disconnectJson(Timeline value) {
        if (value == null) return null;
        JSONObject result = new JSONObject();
        put(result, "trigger", value.trigger);
        put(result, "at_elapsed_ms", value.ended);
        if (value.firstFrame >= 0) put(result, "first_frame_elapsed_ms", value.firstFrame);
        if (value.lastDryBeforeEnd >= 0) {
            put(result, "last_media_underrun_before_disconnect_ms",
                    value.lastDryBeforeEnd - value.ended);
        }
        if (value.firstDryAfterEnd >= 0) {
            put(result, "first_media_underrun_after_disconnect_ms",
                    value.firstDryAfterEnd - value.ended);
        }
        return result;
    }

    private static void put(JSONObject target, String name, Object value) {
        // Null becomes JSONObject.NULL so the key is still written; a JSONException, for instance
        // from a non-finite number, is swallowed and the key is left out.
        try { target.put(name, value == null ? JSONObject.NULL : value); }
        catch (JSONException ignored) { }
    }
}
