package com.evvelin.xcertplay;

/**
 * DOWN starts a stream and resets state. UP and CANCEL end it.
 */
public enum CarPlayGestures$Phase { DOWN, POINTER_DOWN, MOVE, POINTER_UP, UP, CANCEL }
