/*
 * Pairs an MfiAuthenticator with an optional Closeable, so callers can use the authenticator and
 * release whatever backs it with one close() call, for example in try-with-resources.
 */
package com.evvelin.xcertplay.orchestration;

import com.evvelin.xcertplay.mfi.MfiAuthenticator;

import java.io.Closeable;
import java.io.IOException;

/** An open authentication session: the [MfiAuthenticator] plus whatever closing it has to do. */
public final class MfiSession implements Closeable {
    public final MfiAuthenticator client;
    /**
     * May be null when there is nothing to release; close() then does nothing.
     */
    public final Closeable closeable;

    public MfiSession(MfiAuthenticator mfiAuthenticator, Closeable closeable) {
        this.client = mfiAuthenticator;
        this.closeable = closeable;
    }

    @Override
    public final void close() throws IOException {
        Closeable closeable = this.closeable;
        if (closeable != null) {
            closeable.close();
        }
    }

    /**
     * Returns the same object as the public client field.
     */
    public final MfiAuthenticator getClient() {
        return this.client;
    }
}
