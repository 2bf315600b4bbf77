/*
 * Base of an SDP data-element tree whose subclasses are value types for booleans, unsigned
 * integers, UUIDs, text, sequences, alternatives and nil. encode hands the wire format to an
 * external encoder writing into a memory buffer. uuids walks the tree to collect its UUIDs.
 */
package com.evvelin.xcertplay.usbbt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.ExceptionsKt;
import kotlin.ResultKt;
import kotlin.collections.EmptyList;

/**
 * One element of an SDP data-element tree. [encode] serialises it to its wire form.
 */
public abstract class DataElement {
    public final byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The encoding itself is done by encodeTo$shared_release; this method only supplies a
        // growable buffer and returns its bytes.
        ResultKt.encodeTo$shared_release(this, out);
        return out.toByteArray();
    }

    /** Every UUID in the tree, depth-first. */
    public final List uuids() {
        // Recursing through both container kinds gives depth-first order: Sequence(Uuid a,
        // Alternative(Uuid b), Uuid c) yields [a, b, c].
        if (this instanceof DataElement$Uuid) {
            return ExceptionsKt.listOf(((DataElement$Uuid) this).uuid);
        }
        if (this instanceof DataElement$Sequence) {
            List result = new ArrayList<>();
            for (Object item : ((DataElement$Sequence) this).items) result.addAll(((DataElement) item).uuids());
            return result;
        }
        if (this instanceof DataElement$Alternative) {
            List result = new ArrayList<>();
            for (Object item : ((DataElement$Alternative) this).items) result.addAll(((DataElement) item).uuids());
            return result;
        }
        // Leaves other than UUIDs contribute nothing and return a shared empty list.
        return EmptyList.INSTANCE;
    }
}
