/*
 * Serves two jobs for AndroidMediaSink, chosen by kind. Kind 0 builds a screen's VideoDecoder from
 * the sink's stored surface, size, flags and callbacks. Any other kind forwards one decoder
 * diagnostic line to that screen's handler. videoFrame wraps a kind-0 instance for
 * computeIfAbsent, and each decoder built here gets a kind-1 instance as its diagnostic output, so
 * the handler is looked up by screen when each line arrives, not when the decoder is built.
 */
package com.evvelin.xcertplay.media;

import android.content.Context;
import android.view.Surface;

import com.evvelin.xcertplay.ContextAction;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AndroidMediaSink$$ExternalSyntheticLambda2 implements Function1 {
        public final int kind;
        public final AndroidMediaSink sink;
        /**
         * Screen key for every map lookup in the sink; 110 is the only screen that gets the
         * main-window callbacks and picture counters.
         */
        public final int screenType;

        public AndroidMediaSink$$ExternalSyntheticLambda2(AndroidMediaSink sink, int screenType, int kind) {
            this.kind = kind;
            this.sink = sink;
            this.screenType = screenType;
        }

        @Override // kotlin.jvm.functions.Function1
        public final Object invoke(Object obj) {
            switch (this.kind) {
                case 0: {
                    // Builds the decoder for a screen, using its negotiated size when known.
                    Intrinsics.checkNotNullParameter((Integer) obj, "it");
                    int i = this.screenType;
                    AndroidMediaSink androidMediaSink = this.sink;
                    Pair pair = (Pair) androidMediaSink.videoSizes.get(Integer.valueOf(i));
                    // Null when no surface has been set yet; setSurface later hands one to the
                    // running decoder through its queue.
                    Surface surface = (Surface) androidMediaSink.surfaces.get(Integer.valueOf(i));
                    // Without an entry from setVideoSize, the sink-wide videoWidth and videoHeight
                    // given at construction are used.
                    int width = pair != null ? ((Number) pair.getFirst()).intValue() : androidMediaSink.videoWidth;
                    int height = pair != null ? ((Number) pair.getSecond()).intValue() : androidMediaSink.videoHeight;
                    boolean preferSoftwareHevcDecoder = androidMediaSink.preferSoftwareHevcDecoder;
                    // Only screen 110 receives these callbacks and mainPicture; every other screen
                    // gets null for all three.
                    Function1 onVideoWindow = i == 110 ? androidMediaSink.onMainVideoWindow : null;
                    Function1 onLoadSecond = i == 110 ? androidMediaSink.onMainLoadSecond : null;
                    Context context = androidMediaSink.appContext;
                    // Without an application context the decoder gets no environment supplier.
                    Function0 environment = context != null ? new ContextAction(context, 17) : null;
                    FirstPictureCounters firstPictureCounters = i == 110 ? androidMediaSink.mainPicture : null;
                    return new VideoDecoder(i, surface, width, height, preferSoftwareHevcDecoder,
                            new MediaSinkCallback(androidMediaSink, i, 0),
                            new AndroidMediaSink$$ExternalSyntheticLambda2(androidMediaSink, i, 1), onVideoWindow,
                            firstPictureCounters, onLoadSecond, environment);
                }
                default: {
                    String str = (String) obj;
                    Intrinsics.checkNotNullParameter(str, "it");
                    // Looked up per line, so a handler set or removed after the decoder was built
                    // takes effect at once; with none set the line is dropped.
                    Function1 handler = (Function1) this.sink.videoDiagnosticHandlers.get(Integer.valueOf(this.screenType));
                    if (handler != null) {
                        handler.invoke(str);
                    }
                    return Unit.INSTANCE;
                }
            }
        }
    }
