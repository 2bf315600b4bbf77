package com.evvelin.xcertplay.network;

/** CarPlay Bonjour event. */
public interface CarPlayBonjourEvent {}
