/*
 * Adapts a Kotlin Function1 to java.util.function.Function so it can be passed to
 * ConcurrentHashMap.computeIfAbsent. Kind 0 casts the result to MicrophoneUplink, and any other
 * kind casts it to VideoDecoder.
 */
package com.evvelin.xcertplay.media;

import java.util.function.Function;

import kotlin.jvm.functions.Function1;

public final class AndroidMediaSink$$ExternalSyntheticLambda1 implements Function {
    public final int kind;
    public final Function1 function;

    public AndroidMediaSink$$ExternalSyntheticLambda1(int kind, Function1 function) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return (MicrophoneUplink) this.function.invoke(obj);
            default:
                return (VideoDecoder) this.function.invoke(obj);
        }
    }
}
