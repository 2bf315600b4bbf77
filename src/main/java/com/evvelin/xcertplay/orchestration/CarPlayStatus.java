package com.evvelin.xcertplay.orchestration;

/**
 * Base type for the stages of the CarPlay connection flow.
 */
public abstract class CarPlayStatus {}
