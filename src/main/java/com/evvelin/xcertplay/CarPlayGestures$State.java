package com.evvelin.xcertplay;

/**
 * PASS and SWALLOW last until UP or CANCEL.
 */
public enum CarPlayGestures$State { IDLE, HOLD_BACK, EDGE_HOLD, TWO_TOP, PASS, THREE, SWALLOW }
