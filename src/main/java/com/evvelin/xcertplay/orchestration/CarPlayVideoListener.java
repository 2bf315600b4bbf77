/*
 * An interface with no methods, so implementers need to provide nothing.
 */
package com.evvelin.xcertplay.orchestration;

public interface CarPlayVideoListener {
}
