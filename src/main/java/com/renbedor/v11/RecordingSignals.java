/*
 * Tallies audio, navigation and home-screen events from log lines while one recording is active,
 * and writes the totals into that recording's JSON object. begin puts a fresh instance in the
 * static current slot, tied to an owner object. onLine skips an optional timestamp, filters by
 * message prefix without locking, then hands matching lines to record under the instance monitor.
 * checkpoint snapshots the counters into the same owner under "recording_signals", and with
 * disable set it clears current so later lines are dropped. readme turns that snapshot into a
 * short Chinese summary.
 */
package com.renbedor.v11;

import android.os.Process;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/** Key signals from app log lines since one recording began. */
public final class RecordingSignals {
    /**
     * Volatile so onLine threads see the instance set by begin without locking; null means no
     * recording is being observed.
     */
    private static volatile RecordingSignals current;
    private final JSONObject owner;
    /**
     * Logged windowStartNs values below this mark windows that began before the recording, and
     * those are counted as partial.
     */
    private final long startNs = System.nanoTime();
    private final long startedAt = SystemClock.elapsedRealtime();
    private int mediaSamples;
    private int closingMediaSamples;
    private int partialMedia;
    private long maxWriteMs;
    private int dry;
    private int dryStopping;
    private int dryUnknown;
    private int stalled;
    private int gainSamples;
    /**
     * Starting min at 1 and max at 0 lets the first accepted gain in [0, 1] set both; a single
     * report of 0.4 gives min 0.4 and max 0.4.
     */
    private double minGain = 1d;
    private double maxGain;
    private int navSamples;
    private int partialNav;
    private int navGaps;
    private int navMissing;
    private int navClosingMissing;
    /**
     * Context flags used only to classify buffer-dry events as end-phase or unknown.
     */
    private boolean mediaActive;
    private boolean mediaEnding;
    private String lastHomeEvent;
    private String lastHomeTrigger;
    private long homeAt;

    /**
     * Checked in order against the line's end as " trigger=" plus the entry, and the first match
     * wins; an unmatched trigger is recorded as "other".
     */
    private static final String[] HOME_TRIGGERS = {
            "no CarPlay picture", "rebuilding the session", "CarPlay screen opened without a picture",
            "CarPlay transport error", "no CarPlay picture after the video-load rebuild",
            "CarPlay's picture stopped", "CarPlay session ended", "activity-created-behind",
            "new-intent-behind", "home", "settings", "reconnect", "pair-iphone", "wireless-recovery"
    };

    private RecordingSignals(JSONObject owner) {
        this.owner = owner;
    }

    public static void begin(JSONObject owner) {
        current = new RecordingSignals(owner);
    }

    /**
     * The identity check on owner stops a caller holding an older owner from writing into or
     * disabling the current recording. current is cleared inside the lock so onLine's recheck
     * rejects any line queued behind it. result is attached only after every put succeeds, so a
     * JSONException leaves owner unchanged.
     */
    public static void checkpoint(JSONObject owner, boolean disable) {
        RecordingSignals signals = current;
        if (signals == null || signals.owner != owner) return;
        synchronized (signals) {
            if (disable) current = null;
            try {
                JSONObject result = new JSONObject();
                result.put("scope", "live_log_messages_during_recording");
                result.put("observed_from_elapsed_ms", signals.startedAt);
                result.put("observed_through_elapsed_ms", SystemClock.elapsedRealtime());
                result.put("pid", Process.myPid());
                result.put("media_stat_windows", signals.mediaSamples);
                result.put("media_ending_stat_windows", signals.closingMediaSamples);
                result.put("media_partial_windows_excluded", signals.partialMedia);
                // Omitted with no complete windows, because the zero default would read as a
                // measurement.
                if (signals.mediaSamples > 0) result.put("media_max_write_ms", signals.maxWriteMs);
                result.put("media_buffer_dry_events", signals.dry);
                result.put("media_buffer_dry_during_end", signals.dryStopping);
                result.put("media_buffer_dry_context_unknown", signals.dryUnknown);
                result.put("media_output_stall_events", signals.stalled);
                result.put("music_gain_reports", signals.gainSamples);
                if (signals.gainSamples > 0) {
                    result.put("music_gain_min", signals.minGain);
                    result.put("music_gain_max", signals.maxGain);
                }
                result.put("navigation_stat_windows", signals.navSamples);
                result.put("navigation_partial_windows_excluded", signals.partialNav);
                result.put("navigation_sequence_gap_events", signals.navGaps);
                result.put("navigation_sequence_numbers_skipped", signals.navMissing);
                result.put("navigation_sequence_numbers_skipped_in_final_window", signals.navClosingMissing);
                if (signals.lastHomeEvent != null) {
                    result.put("last_home_event", signals.lastHomeEvent);
                    result.put("last_home_trigger", signals.lastHomeTrigger);
                    result.put("last_home_observed_at_elapsed_ms", signals.homeAt);
                }
                owner.put("recording_signals", result);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * A line such as "12:34:56.789  Audio ..." has ':' at 2 and 5, '.' at 8 and two spaces at 12,
     * so parsing starts at 14; any other shape is parsed from 0.
     */
    public static void onLine(String line) {
        RecordingSignals signals = current;
        if (signals == null || line == null) return;
        final int prefix;
        if (line.length() >= 14 && line.charAt(2) == ':' && line.charAt(5) == ':'
                && line.charAt(8) == '.' && line.startsWith("  ", 12)) prefix = 14;
        else prefix = 0;
        // Cheap filter before taking the lock; the bare "Audio" prefix covers every Audio branch
        // in record.
        if (!line.startsWith("Audio", prefix)
                && !line.startsWith("audio stats audioType=media ", prefix)
                && !line.startsWith("airplay TEARDOWN types=", prefix)
                && !line.startsWith("Receive: audio type=101 ", prefix)
                && !line.startsWith("picture evidence event=home-", prefix)) return;
        // Rechecked under the lock because checkpoint may have disabled, or begin replaced, this
        // instance since current was read.
        synchronized (signals) {
            if (current == signals) signals.record(line, prefix);
        }
    }

    /**
     * Dispatches on the message after the prefix and updates counters; runs only under the
     * instance monitor.
     */
    private void record(String line, int prefix) {
        if (line.startsWith("audio stats audioType=media ", prefix)) {
            // number returns -1 for a missing or unparseable key, so such a window is also treated
            // as partial whenever startNs is above -1.
            if (number(line, "windowStartNs") < startNs) {
                partialMedia++;
                return;
            }
            if (has(line, "ended=true") || has(line, "closeRequested=true")) {
                // Closing windows are counted apart from the write-time statistics.
                closingMediaSamples++;
                return;
            }
            long current = number(line, "maxWriteMs");
            // A missing or negative maxWriteMs drops the window without counting it.
            if (current < 0) return;
            mediaSamples++;
            mediaActive = true;
            maxWriteMs = Math.max(maxWriteMs, current);
        } else if (line.startsWith("Audio: refilling after the track ran dry audioType=media ", prefix)) {
            dry++;
            // End-phase if a media teardown was seen or the line itself says close was requested;
            // unknown if no start or stats window has marked media active; otherwise only the
            // total grows.
            if (mediaEnding || has(line, "closeRequested=true")) dryStopping++;
            else if (!mediaActive) dryUnknown++;
        } else if (line.startsWith("Audio session fail out type=media code=AU-OUT-STALLED ", prefix)) {
            stalled++;
        } else if (line.startsWith("Audio session start out type=media ", prefix)) {
            mediaActive = true;
            mediaEnding = false;
        } else if (line.startsWith("Audio session stop out type=media ", prefix)) {
            // mediaEnding is left set here and is cleared only by the next session start.
            mediaActive = false;
        } else if (line.startsWith("airplay TEARDOWN types=", prefix)) {
            int from = prefix + "airplay TEARDOWN types=".length();
            int active = line.indexOf(" activeBefore=", from);
            // The types text must be non-empty and under 120 characters before " activeBefore=".
            // The pattern needs 102 as a whole element of a ", "-separated bracketed list, so
            // "[101, 102]" matches but "[1102]" does not.
            if (active > from && active - from < 120) {
                String types = line.substring(from, active);
                if ("all".equals(types) || types.matches("\\[(?:[0-9]+, )*102(?:, [0-9]+)*\\]")) {
                    mediaEnding = true;
                }
            }
        } else if (line.startsWith("Audio: car volume keys moved stream ", prefix)) {
            int marker = line.indexOf("; CarPlay music gain=", prefix);
            if (marker < 0) return;
            int start = marker + "; CarPlay music gain=".length();
            // The gain token runs to the next space and may be at most 12 characters.
            int end = tokenEnd(line, start);
            if (end - start > 12) return;
            try {
                // Comma and U+066B decimal separators become '.', so "0,5" parses as 0.5.
                String value = line.substring(start, end).replace(',', '.').replace('\u066b', '.');
                double gain = Double.parseDouble(value);
                if (gain < 0d || gain > 1d) return;
                minGain = Math.min(minGain, gain);
                maxGain = Math.max(maxGain, gain);
                gainSamples++;
            } catch (NumberFormatException ignored) {
            }
        } else if (line.startsWith("Receive: audio type=101 ", prefix)) {
            if (number(line, "windowStartNs") < startNs) {
                partialNav++;
                return;
            }
            long events = number(line, "seqGapEvents");
            long missing = number(line, "seqForwardGaps");
            // Negative values (including the -1 for a missing key) and values above
            // Integer.MAX_VALUE drop the window.
            if (events < 0 || missing < 0 || events > Integer.MAX_VALUE || missing > Integer.MAX_VALUE) return;
            navSamples++;
            navGaps += events;
            navMissing += missing;
            // Skipped numbers from a window marked ended are also kept apart.
            if (has(line, "ended=true")) navClosingMissing += missing;
        } else if (line.startsWith("picture evidence event=home-", prefix)) {
            int start = prefix + "picture evidence event=".length();
            String event = line.substring(start, tokenEnd(line, start));
            // Only these three home events are kept; other "home-" events leave the last recorded
            // one in place.
            if (!"home-wait".equals(event) && !"home-page".equals(event) && !"home-intent".equals(event)) {
                return;
            }
            lastHomeEvent = event;
            lastHomeTrigger = "other";
            for (String trigger : HOME_TRIGGERS) {
                if (line.endsWith(" trigger=" + trigger)) {
                    lastHomeTrigger = trigger;
                    break;
                }
            }
            // Time of processing the line, not the time in its log prefix.
            homeAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Index of the next space at or after start, or the line length when none follows.
     */
    private static int tokenEnd(String line, int start) {
        int space = line.indexOf(' ', start);
        return space < 0 ? line.length() : space;
    }

    /**
     * Finds the first " key=" anywhere in the line; start skips the leading space, the key and
     * '=', so " maxWriteMs=42 " yields 42. A token over 20 characters or not a long yields -1, the
     * sentinel every caller treats as invalid.
     */
    private static long number(String line, String key) {
        int keyAt = line.indexOf(" " + key + "=");
        if (keyAt < 0) return -1;
        int start = keyAt + key.length() + 2;
        int end = tokenEnd(line, start);
        if (end - start > 20) return -1;
        try {
            return Long.parseLong(line.substring(start, end));
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static boolean has(String line, String boolToken) {
        int at = line.indexOf(" " + boolToken);
        // The token must start after a space and end at a space or line end, so "ended=true" does
        // not match "ended=trueX".
        return at >= 0 && tokenEnd(line, at + 1) == at + 1 + boolToken.length();
    }

    /**
     * Newline-terminated header carrying the process id and elapsed time.
     */
    public static String rotationHeader() {
        return "CarUp log size rotation pid=" + Process.myPid()
                + " elapsedMs=" + SystemClock.elapsedRealtime() + "\n";
    }

    /**
     * Returns "" when stats holds no snapshot. The opt getters default to 0, so absent counters
     * print as 0; gain bounds print through optString, the number's string form.
     */
    public static String readme(JSONObject stats) {
        JSONObject r = stats.optJSONObject("recording_signals");
        if (r == null) return "";
        StringBuilder out = new StringBuilder("\n本次录制期间的应用记录");
        if (r.optInt("media_stat_windows") > 0) {
            out.append("　音乐输出最长单次写入 ").append(r.optLong("media_max_write_ms")).append(" 毫秒");
        } else {
            out.append("　无完整的播放中音乐统计窗口");
        }
        out.append("，音乐缓冲耗尽 ").append(r.optInt("media_buffer_dry_events"))
                .append(" 次（结束阶段 ").append(r.optInt("media_buffer_dry_during_end"))
                .append(" 次，上下文不足 ").append(r.optInt("media_buffer_dry_context_unknown"))
                .append(" 次），输出停滞报告 ").append(r.optInt("media_output_stall_events")).append(" 次。");
        if (r.optInt("music_gain_reports") > 0) {
            out.append("\n音乐按键增益范围 ").append(r.optString("music_gain_min"))
                    .append(" 至 ").append(r.optString("music_gain_max")).append("。");
        }
        if (r.optInt("navigation_stat_windows") > 0) {
            out.append("\n导航收包跳号 ").append(r.optInt("navigation_sequence_gap_events"))
                    .append(" 次，其中跳过 ").append(r.optInt("navigation_sequence_numbers_skipped"))
                    .append(" 个序号。");
        }
        out.append("\n详细日志可早于录制开始。previous.log 为上一段，renbedor.log 为最新一段，进程内也会轮换。");
        return out.toString();
    }
}
