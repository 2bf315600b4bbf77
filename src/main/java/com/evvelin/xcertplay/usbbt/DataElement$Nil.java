/*
 * Singleton that keeps identity equality, so nil elements compare equal only through the shared
 * INSTANCE.
 */
package com.evvelin.xcertplay.usbbt;

/** The absent element. */
public final class DataElement$Nil extends DataElement {
    public static final DataElement$Nil INSTANCE = new DataElement$Nil();
}
