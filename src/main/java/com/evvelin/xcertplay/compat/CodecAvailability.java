package com.evvelin.xcertplay.compat;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.evvelin.xcertplay.SessionLogFile$$ExternalSyntheticLambda1;

import java.util.Collection;
import java.util.Iterator;

import kotlin.ExceptionsKt;
import kotlin.SynchronizedLazyImpl;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;
import kotlin.text.StringsKt__StringsJVMKt;

/**
 * Probes the platform codec list for a MIME type, either as encoder or as decoder.
 */
public abstract class CodecAvailability {

    /**
     * Each lazy value is computed once, on first access, under a lock, so concurrent first readers
     * share one result.
     */
    public static final SynchronizedLazyImpl opusDecoder$delegate;
    public static final SynchronizedLazyImpl opusEncoder$delegate;
    public static final SynchronizedLazyImpl aacDecoder$delegate;

    static {
        opusDecoder$delegate = new SynchronizedLazyImpl(new SessionLogFile$$ExternalSyntheticLambda1(9));
        opusEncoder$delegate = new SynchronizedLazyImpl(new SessionLogFile$$ExternalSyntheticLambda1(10));
        aacDecoder$delegate = new SynchronizedLazyImpl(new SessionLogFile$$ExternalSyntheticLambda1(11));
    }

    /**
     * With z true only encoders are checked, and with z false only decoders. Returns true as soon
     * as any codec of that kind lists the MIME type.
     */
    public static boolean has(String str, boolean z) {
        // MediaCodecList is used only from API 16, so API levels 1 to 15 report no codec. An
        // SDK_INT of 0 or less is not in this range and goes on to probe.
        if (1 <= RealApi.SDK_INT && RealApi.SDK_INT < 16) {
            return false;
        }
        try {
            IntProgression until = ExceptionsKt.until(0, MediaCodecList.getCodecCount());
            boolean z2 = false;
            if (!(until instanceof Collection) || !((Collection) until).isEmpty()) {
                Iterator it = until.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    MediaCodecInfo codecInfoAt = MediaCodecList.getCodecInfoAt(((IntIterator) it).nextInt());
                    // A codec of the other kind is skipped even if it lists the type.
                    if (codecInfoAt.isEncoder() == z) {
                        String[] supportedTypes = codecInfoAt.getSupportedTypes();
                        ExceptionsKt.checkNotNullExpressionValue("getSupportedTypes(...)", supportedTypes);
                        int length = supportedTypes.length;
                        int i = 0;
                        while (true) {
                            if (i < length) {
                                // The match is exact and case-sensitive.
                                if (StringsKt__StringsJVMKt.equals(supportedTypes[i], str)) {
                                    z2 = true;
                                    break;
                                }
                                i++;
                            } else {
                                break;
                            }
                        }
                        if (z2) {
                            return true;
                        }
                    }
                }
            }
            // Also reached when the codec list is empty.
            return false;
        } catch (Throwable unused) {
            // If the codec list cannot be read, assume the codec is available
            return true;
        }
    }
}
