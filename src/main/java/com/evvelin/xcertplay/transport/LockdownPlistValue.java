package com.evvelin.xcertplay.transport;

/**
 * Base of the plist variants: Boolean, Data, Dictionary, Integer and Text.
 */
public abstract class LockdownPlistValue {
}
