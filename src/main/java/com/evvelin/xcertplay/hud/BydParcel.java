package com.evvelin.xcertplay.hud;

import android.content.Context;

import com.evvelin.xcertplay.adb.AdbKeys;
import com.evvelin.xcertplay.adb.LocalAdb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * BYD cluster helpers: the local-ADB status check, battery readings over
 * `service call autoservice`, the maneuver-to-cluster-frame mapping and the varint record encoding.
 */
public abstract class BydParcel {
    public static final int[] codes = {0, 0, 1, 2, 3, 5, 7, 8, 9, 11, 45, 13, 24, 46, 47, 48, 49, 14, 23, 10, 12, 15,
            18, 20, 22, 16, 17, 19, 21};
    public static final BydAdbShell shell = new BydAdbShell("DiPlay-BYD-Parked");


    /**
     * Writes one length-delimited field (wire type 2):
     * varint key (`code << 3 | 2`), varint length, payload.
     */
    public static void bytes(ByteArrayOutputStream buffer, int code, byte[] data) throws IOException {
        // Key is the field code shifted left 3 with wire type 2 in the low bits: code 1 gives
        // 0x0A, code 5 gives 0x2A.
        BydParcel.writeVarint(((long) code << 3) | 2L, buffer);
        BydParcel.writeVarint(data.length, buffer);
        // The payload is written unmodified; the length prefix counts bytes, not characters.
        buffer.write(data);
    }

    /** Connects to the local ADB, maps the access result to a state and, when ready, reads the car status. */
    public static BydAdbAccess.Status check(Context context, boolean allowPairing) throws IOException {
        // The status read below still runs through this connection, so it must stay inside the try
        // block, which closes the connection on return.
        try (LocalAdb adb = new LocalAdb(AdbKeys.INSTANCE.load(context), 0, 6)) {
            BydAdbAccess.State state;
            switch (adb.connect(allowPairing)) {
                case READY:
                    state = BydAdbAccess.State.READY;
                    break;
                case NOT_APPROVED:
                    state = BydAdbAccess.State.UNAUTHORIZED;
                    break;
                case UNREACHABLE:
                    state = BydAdbAccess.State.OFF;
                    break;
                case UNSUPPORTED:
                    state = BydAdbAccess.State.PAIRING_ONLY;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            // Without ready access there is no navi mode or battery data; supported stays true.
            if (state != BydAdbAccess.State.READY) {
                return new BydAdbAccess.Status(state, null, true, null, null);
            }
            return BydParcel.readStatus(context, adb::shell);
        }
    }

    /**
     * Builds a varint field (wire type 0): key `code << 3 | 0`, then the value as varint.
     */
    public static void field(int code, long value, ByteArrayOutputStream buffer) {
        // Wire type 0 leaves the low 3 bits zero: code 3 gives key 0x18.
        BydParcel.writeVarint((long) code << 3, buffer);
        BydParcel.writeVarint(value, buffer);
    }

    /**
     * Maps a maneuver onto a cluster frame: the icon code depends on the maneuver type and the driving side
     * (1 = right); types 28 to 46 map to icon 11 (17 on the right) with index type − 27.
     */
    public static BydClusterFrame from(BydAppleManeuver maneuver) {
        boolean right = maneuver.drivingSide == 1;
        // Negative distances become 0; absent remaining values stay -1.
        int distance = maneuver.distanceMeters < 0 ? 0 : maneuver.distanceMeters;
        int kind = maneuver.type;
        String road = maneuver.road;
        int totalRemaining = -1;
        int arrival = -1;
        Long remainingValue = maneuver.remainingMeters;
        // Clamped so the int cast cannot wrap: a negative value becomes 0.
        if (remainingValue != null) totalRemaining = (int) RangesKt.coerceIn((long) remainingValue, 0L, (long) Integer.MAX_VALUE);
        Long arrivalValue = maneuver.remainingSeconds;
        if (arrivalValue != null) arrival = (int) RangesKt.coerceIn((long) arrivalValue, 0L, (long) Integer.MAX_VALUE);
        // This range check must run first, because the switch below has no cases for 28 to 46.
        // Type 28 gives index 1, type 46 gives index 19.
        if (kind >= 28 && kind < 47) {
            return new BydClusterFrame(right ? 17 : 11, kind - 27, distance, totalRemaining, arrival, road);
        }
        int icon = switch (kind) {
            case 1-> 2;
            case 2-> 3;
            case 4-> right ? 19 : 8;
            case 6-> right ? 17 : 11;
            case 7-> right ? 18 : 12;
            case 21-> 3;
            case 22-> 4;
            case 23, 50, 53-> 5;
            case 24, 25, 27, 10, 12-> 15;
            case 3, 5, 8, 9, 11, 51-> 9;
            case 13, 49, 52-> 4;
            case 14-> 5;
            case 47-> 6;
            case 48-> 7;
            case 18, 19, 26-> right ? 19 : 8;
            case 20-> 2;
            // Unlisted types get icon 0 and index 0.
            default-> 0;
        };
        return new BydClusterFrame(icon, 0, distance, totalRemaining, arrival, road);
    }

    /** Reads the battery values (%, kW, km) from the BMS — or null if one fails. */
    public static BydBatteryReading read(Function1 run) {
        Integer soc = BydParcel.value((String) run.invoke("service call autoservice 7 i32 1014 i32 1246777400"));
        // The 32-bit reply word is reinterpreted as float bits, not converted numerically. NaN
        // fails the range test and becomes null.
        Double percent = soc == null ? null : (double) Float.intBitsToFloat(soc);
        if (percent != null && !(0.0 <= percent && percent <= 100.0)) percent = null;
        // Each step returns early, so a failed reading skips the later service calls.
        if (percent == null) return null;
        Integer rangeValue = BydParcel.value((String) run.invoke("service call autoservice 5 i32 1014 i32 1246765118"));
        int km = -1;
        // Accepted range is 0 to 3000 km inclusive.
        if (rangeValue != null && 0 <= rangeValue && rangeValue < 3001) km = rangeValue;
        if (km < 0) return null;
        Integer fluxValue = BydParcel.value((String) run.invoke("service call autoservice 7 i32 1005 i32 882901008"));
        Double kw = fluxValue == null ? null : (double) Float.intBitsToFloat(fluxValue);
        if (kw != null && !(0.0 <= kw && kw <= 300.0)) kw = null;
        if (kw == null) return null;
        // BMS charging status: state code 1 = charging.
        Integer chargingValue = BydParcel.value((String) run.invoke("service call autoservice 5 i32 1009 i32 876609560"));
        // A failed or missing charging read counts as not charging and does not discard the
        // reading.
        boolean charging = chargingValue != null && chargingValue == 1;
        return new BydBatteryReading(percent, kw, km, charging);
    }

    /**
     * Reads the cluster navi mode and the battery values over one shell and publishes the battery reading.
     */
    public static BydAdbAccess.Status readStatus(Context context, Function1<String, String> run) {
        BydClusterNaviMode base = BydClusterNaviMode.Companion.parseRead((String) run.invoke("service call autoservice 5 i32 1007 i32 1086337074"));
        BydBatteryReading reading = BydParcel.read(run);
        // Only a complete reading is published.
        if (reading != null) BydBatteryStatus.INSTANCE.accept(context, reading);
        // An unreadable mode (null) still counts as supported.
        boolean supported = base == null || base == BydClusterNaviMode.SMALL || base == BydClusterNaviMode.FULL;
        return new BydAdbAccess.Status(BydAdbAccess.State.READY, base, supported, reading == null ? null : reading.percent, reading == null ? null : reading.rangeKm);
    }

    /**
     * One Parcel stream record: prefix `43 F0 10`, entry code, type byte 4, then the value as 4 big-endian bytes.
     */
    public static byte[] record(int code, int value) {
        byte[] out = new byte[9];
        out[0] = 67;
        // The byte casts keep only the low 8 bits: 17392 is 0x43F0 and 4452368 is 0x43F010, so
        // these store 0xF0 and 0x10.
        out[1] = (byte) 17392;
        out[2] = (byte) 4452368;
        out[3] = (byte) code;
        out[4] = 4;
        // Big-endian: 0x01020304 gives bytes 01 02 03 04.
        out[5] = (byte) (value >>> 24);
        out[6] = (byte) (value >>> 16);
        out[7] = (byte) (value >>> 8);
        out[8] = (byte) value;
        return out;
    }

    /** UTF-8 bytes of the string, capped at 200 bytes and cut back to a character boundary. */
    public static byte[] text(String raw) {
        byte[] utf8 = raw.getBytes(Charsets.UTF_8);
        if (utf8.length <= 200) return utf8;
        // Index 200 is the first dropped byte. The loop steps back over continuation bytes
        // (10xxxxxx) so no multi-byte character is split. A 3-byte character starting at 199 gives
        // a 199-byte result.
        int end = 200;
        while (end > 0 && (utf8[end] & 192) == 128) end--;
        return Arrays.copyOf(utf8, end);
    }

    /**
     * Parses a `service call` reply: returns the second 32-bit hex word of the `Parcel(...)` dump
     * when the first one is zero, otherwise null.
     */
    public static Integer value(String out) {
        List<Long> tokens;
        if (out == null) {
            tokens = CollectionsKt.emptyList();
        } else {
            String afterPrefix = StringsKt.substringAfter(out, "Parcel(", "");
            // Text stops at the quoted ASCII column. Without "Parcel(" the body is empty and the
            // result is null.
            String body = StringsKt.trim(StringsKt.substringBefore(afterPrefix, '\'', afterPrefix)).toString();
            List<String> pieces;
            Pattern pattern = Pattern.compile("\\s+");
            Matcher matcher = pattern.matcher(body);
            // If there is no whitespace, the whole body is one piece.
            if (!matcher.find()) {
                pieces = CollectionsKt.listOf(body);
            } else {
                ArrayList<String> parts = new ArrayList<>(10);
                int cursor = 0;
                do {
                    parts.add(body.subSequence(cursor, matcher.start()).toString());
                    cursor = matcher.end();
                } while (matcher.find());
                parts.add(body.subSequence(cursor, body.length()).toString());
                pieces = parts;
            }
            ArrayList<Long> parsed = new ArrayList<>();
            for (String piece : pieces) {
                // Only 8-character hex pieces count, so other words are skipped.
                String hex = piece.length() == 8 ? piece : null;
                Long number = hex == null ? null : StringsKt.toLongOrNull(hex, 16);
                if (number != null) parsed.add(number);
            }
            tokens = parsed;
        }
        if (tokens.size() < 2 || tokens.get(0) != 0) return null;
        // The int cast keeps the low 32 bits: "ffffffff" gives -1. "Parcel(00000000 0000002a
        // '...')" gives 42.
        return (int) (long) tokens.get(1);
    }

    /** Writes a 64-bit value as a varint: 7 bits per byte, high bit marks continuation. */
    public static void writeVarint(long input, ByteArrayOutputStream buffer) {
        long remaining = input;
        do {
            int chunk = (int) (remaining & 127);
            // The unsigned shift makes negative inputs end after 10 bytes. For example, 300 is
            // written as 0xAC 0x02.
            remaining >>>= 7;
            if (remaining != 0) chunk |= 128;
            // The do-while writes one 0x00 byte for input 0.
            buffer.write(chunk);
        } while (remaining != 0);
    }
}
