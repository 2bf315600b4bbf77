package com.evvelin.xcertplay;

/**
 * decide never returns FLUSH.
 */
public enum CarPlayGestures$Action { FORWARD, HOLD, FLUSH_AND_FORWARD, FLUSH, DROP, RELEASE_CARPLAY, OPEN_MENU }
