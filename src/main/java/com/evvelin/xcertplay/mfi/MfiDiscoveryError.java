package com.evvelin.xcertplay.mfi;

/**
 * Base type for the kinds of discovery failure. It declares no members, so callers tell the kinds
 * apart by their type.
 */
public abstract class MfiDiscoveryError {
}
