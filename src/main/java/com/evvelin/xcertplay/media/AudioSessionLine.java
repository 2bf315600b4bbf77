/*
 * Static helpers for a media session: turning an avcC record into Annex B codec-specific data,
 * finding a random access NAL unit in Annex B data, mapping a MotionEvent to normalized touch
 * contacts, scaling insets, reading big-endian integers and building session-start log lines. The
 * avcC path runs avcCsd into avcParameterSetLists, which calls readParameterSets once for the SPS
 * list and once for the PPS list, then joinWithStartCodes for each list.
 */
package com.evvelin.xcertplay.media;

import android.view.MotionEvent;

import com.evvelin.xcertplay.airplay.AirPlayContact;
import com.evvelin.xcertplay.airplay.AirPlayInsets;
import com.evvelin.xcertplay.airplay.VideoCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public abstract class AudioSessionLine {
    public static volatile long maxSendNs;
    public static volatile long pendingTouchNs;
    /** Annex B start code put before each parameter set. */
    public static final byte[] START_CODE = {0, 0, 0, 1};

    /** Codec-specific data (SPS buffer, then PPS buffer) in Annex B form from an avcC record. */
    public static ArrayList<byte[]> avcCsd(byte[] codecData) {
        Pair<List<byte[]>, List<byte[]>> parameterSets = avcParameterSetLists(codecData);
        List<byte[]> sps = parameterSets.getFirst();
        List<byte[]> pps = parameterSets.getSecond();
        ArrayList<byte[]> csd = new ArrayList<>();
        // SPS comes first, then PPS, but a list with no non-empty set adds nothing. The result can
        // hold zero, one or two buffers, so a record with only PPS data yields its PPS buffer at
        // index 0.
        for (byte[] joined : new byte[][]{joinWithStartCodes(sps), joinWithStartCodes(pps)}) {
            if (joined != null) {
                csd.add(joined);
            }
        }
        return csd;
    }

    /** The non-empty sets, each behind a start code, or null if there are none. */
    public static final byte[] joinWithStartCodes(List<byte[]> sets) {
        ArrayList<byte[]> nonEmpty = new ArrayList<>();
        for (byte[] set : sets) {
            if (set.length != 0) {
                nonEmpty.add(set);
            }
        }
        if (nonEmpty.isEmpty()) {
            return null;
        }
        // Each pass copies the whole array. Two sets of 10 and 4 bytes give 4 + 10 + 4 + 4 = 22
        // bytes.
        byte[] joined = new byte[0];
        for (byte[] set : nonEmpty) {
            joined = ArraysKt.plus(ArraysKt.plus(joined, START_CODE), set);
        }
        return joined;
    }

    /** SPS and PPS lists of an avcC record; empty lists when the record is too short. */
    public static Pair<List<byte[]>, List<byte[]>> avcParameterSetLists(byte[] codecData) {
        List<byte[]> empty = CollectionsKt.emptyList();
        if (codecData.length < 7) {
            return new Pair<>(empty, empty);
        }
        // Byte 5 holds the SPS count in its low five bits; the SPS entries start at byte 6.
        ArrayList<byte[]> sps = readParameterSets(6, codecData, codecData[5] & 0x1f);
        // Each SPS takes its own length plus its 2-byte length prefix. For one 20-byte SPS,
        // spsBytes is 22, the PPS count sits at byte 28 and the PPS entries start at byte 29.
        int spsBytes = 0;
        for (byte[] set : sps) {
            spsBytes += set.length + 2;
        }
        int ppsCountOffset = 6 + spsBytes;
        if (ppsCountOffset >= codecData.length) {
            return new Pair<>(sps, empty);
        }
        // spsBytes + 7 is the byte just after the PPS count. Unlike the SPS count, the count is
        // taken from the whole byte.
        ArrayList<byte[]> pps = readParameterSets(spsBytes + 7, codecData, codecData[ppsCountOffset] & 0xff);
        return new Pair<>(sps, pps);
    }

    /**
     * Up to ten touch contacts of the event, with coordinates normalized to
     * [0, 1] within the given area.
     */
    public static ArrayList<AirPlayContact> contacts(MotionEvent event, float logicalWidth, float logicalHeight, float displayWidth, float displayHeight) {
        // Sizes below 1 are raised to 1, which keeps the divisions below from blowing up on a
        // zero-sized display.
        double width = displayWidth < 1.0f ? 1.0f : displayWidth;
        double height = displayHeight < 1.0f ? 1.0f : displayHeight;
        int actionMasked = event.getActionMasked();
        // The pointer of an ACTION_POINTER_UP is reported as no longer down.
        int liftedIndex = actionMasked == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        boolean allUp = actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL;
        // Pointers beyond the tenth are dropped.
        int count = Math.min(10, event.getPointerCount());
        ArrayList<AirPlayContact> contacts = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            int pointerId = event.getPointerId(index);
            // The logicalWidth and logicalHeight arguments are subtracted as the area's left and
            // top offsets. With x = 300, logicalWidth = 100 and displayWidth = 400, x becomes 0.5.
            // Points outside the area clamp to 0 or 1.
            double dx = event.getX(index) - logicalWidth;
            double x = RangesKt.coerceIn(dx / width, 0.0, 1.0);
            double dy = event.getY(index) - logicalHeight;
            double y = RangesKt.coerceIn(dy / height, 0.0, 1.0);
            // On ACTION_UP or ACTION_CANCEL every contact is reported as up.
            boolean down = !allUp && index != liftedIndex;
            contacts.add(new AirPlayContact(x, y, pointerId, down));
        }
        return contacts;
    }

    /** Whether the Annex B data holds a random access NAL unit (IDR for H.264, IRAP for H.265). */
    public static boolean isRandomAccess(VideoCodec codec, byte[] annexB) {
        int offset = 0;
        while (true) {
            // Four bytes must remain from offset before a start code is checked, so a start code
            // in the last three bytes is never examined.
            if (offset + 3 >= annexB.length) {
                return false;
            }
            int startCodeLength;
            if (annexB[offset] == 0 && annexB[offset + 1] == 0) {
                byte third = annexB[offset + 2];
                if (third == 1) {
                    startCodeLength = 3;
                } else if (third == 0 && annexB[offset + 3] == 1) {
                    startCodeLength = 4;
                } else {
                    startCodeLength = 0;
                }
            } else {
                startCodeLength = 0;
            }
            if (startCodeLength > 0) {
                int header = offset + startCodeLength;
                if (header < annexB.length) {
                    byte nalHeader = annexB[header];
                    // The H.264 NAL type is in the low five bits, and type 5 is an IDR slice.
                    if (codec == VideoCodec.H264 && (nalHeader & 0x1f) == 5) {
                        return true;
                    }
                    if (codec == VideoCodec.H265 && header + 1 < annexB.length) {
                        // The H.265 NAL type is in bits 1 to 6 of the first header byte, and types
                        // 16 to 21 are the IRAP types. A header byte of 0x26 gives type 19.
                        int nalType = (nalHeader & 0xff) >> 1 & 0x3f;
                        if (16 <= nalType && nalType < 22) {
                            return true;
                        }
                    }
                    // Scanning resumes at the NAL header, past the start code. This avoids
                    // matching the 3-byte tail of a 4-byte start code a second time.
                    offset = header;
                    continue;
                }
            }
            offset++;
        }
    }

    /**
     * Preset values 1, 5, 6 and 7 are the Android MediaRecorder.AudioSource values for the names
     * printed. Any other value is printed as "source" followed by the number.
     */
    public static String micStart(String statsTag, String codec, String aec, int sampleRate, int actualSampleRate, int capturePreset, boolean effectsSkipped, String ns) {
        // The marker is added only when the capture rate differs from the requested rate.
        String resampled = actualSampleRate != sampleRate ? "(resampled)" : "";
        String source;
        switch (capturePreset) {
            case 1:
                source = "MIC";
                break;
            case 5:
                source = "CAMCORDER";
                break;
            case 6:
                source = "VOICE_RECOGNITION";
                break;
            case 7:
                source = "VOICE_COMMUNICATION";
                break;
            default:
                source = "source" + capturePreset;
                break;
        }
        String fallback = effectsSkipped ? "(fallback)" : "";
        return new StringBuilder("Audio session start mic type=")
                .append(statsTag).append(" codec=").append(codec).append(" rate=")
                .append(sampleRate).append(" capture=").append(actualSampleRate).append(resampled)
                .append(" source=").append(source).append(fallback).append(" aec=")
                .append(aec).append(" ns=").append(ns).toString();
    }

    public static String outStart(String statsTag, String codec, int sampleRate, int channelCount, String decoder, String route, String focusName) {
        return new StringBuilder("Audio session start out type=")
                .append(statsTag).append(" codec=").append(codec).append(" rate=")
                .append(sampleRate).append(" ch=").append(channelCount).append(" decoder=")
                .append(decoder).append(" route=").append(route).append(" focus=")
                .append(focusName).toString();
    }

    /** Reads up to count parameter sets, each behind a 16-bit big-endian length, starting at offset. */
    public static ArrayList<byte[]> readParameterSets(int offset, byte[] bytes, int count) {
        ArrayList<byte[]> sets = new ArrayList<>(count);
        int read = 0;
        while (read < count) {
            // A set whose length prefix or body runs past the end of the array stops the read.
            // Only sets read in full are returned, so the list can be shorter than count.
            int start = offset + 2;
            if (start > bytes.length) {
                break;
            }
            read++;
            // Length bytes 0x00 0x14 at offset 6 give a 20-byte set at bytes 8 to 27, and the next
            // prefix is read at 28.
            int length = (bytes[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff;
            offset = start + length;
            if (offset > bytes.length) {
                break;
            }
            sets.add(Arrays.copyOfRange(bytes, start, offset));
        }
        return sets;
    }

    /**
     * There is no bounds check, so offset + 3 must lie inside the array. A value of 2^31 or more
     * comes back as a negative int.
     */
    public static int readU32Be(int offset, byte[] bytes) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16
                | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    public static AirPlayInsets scaled(AirPlayInsets insets, double xScale, double yScale) {
        // Top and bottom scale by yScale and left and right by xScale. Math.round rounds halves
        // up, so a top of 25 at scale 0.5 becomes 13.
        int top = (int) Math.round(insets.top * yScale);
        int bottom = (int) Math.round(insets.bottom * yScale);
        int left = (int) Math.round(insets.left * xScale);
        int right = (int) Math.round(insets.right * xScale);
        return new AirPlayInsets(top, bottom, left, right);
    }
}
