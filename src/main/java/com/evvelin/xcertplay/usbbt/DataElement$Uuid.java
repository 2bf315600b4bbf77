/*
 * UUID leaf that also records its encoded width. Equality and hashing ignore the width, so the
 * same UUID sized at 2 and at 16 bytes compares equal.
 */
package com.evvelin.xcertplay.usbbt;

import java.util.UUID;

import kotlin.ExceptionsKt;

/**
 * A UUID together with its encoded size in [bytes]; equality looks at the UUID only.
 */
public final class DataElement$Uuid extends DataElement {
    public final int bytes;
    public final UUID uuid;

    /**
     * Takes the UUID first and the width second, the reverse of UInt's constructor.
     */
    public DataElement$Uuid(UUID uuid, int bytes) {
        this.uuid = uuid;
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof DataElement$Uuid) && ExceptionsKt.areEqual(((DataElement$Uuid) other).uuid, this.uuid);
    }

    @Override
    public final int hashCode() {
        return this.uuid.hashCode();
    }

    @Override
    public final String toString() {
        return "Uuid(" + this.uuid + ")";
    }
}
