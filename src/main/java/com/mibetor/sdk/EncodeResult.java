package com.mibetor.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Result of snapshot encoding. Payload is present only when success is true. */
public final class EncodeResult {
    public final boolean success;
    public final String payload;
    public final String errorCode;
    public final String message;
    /** Keys present in the encoded payload. */
    public final List<String> included;
    /** Field names dropped to fit the payload size limits. */
    public final List<String> omitted;

    EncodeResult(String payload, String errorCode, String message, List<String> included,
                 List<String> omitted) {
        // Success depends only on errorCode being null; every failure path also passes a null
        // payload.
        this.success = errorCode == null;
        this.payload = payload;
        this.errorCode = errorCode;
        this.message = message;
        // Both lists are copied, so later changes to the caller's lists do not show here.
        this.included = Collections.unmodifiableList(new ArrayList<>(included));
        this.omitted = Collections.unmodifiableList(new ArrayList<>(omitted));
    }
}
