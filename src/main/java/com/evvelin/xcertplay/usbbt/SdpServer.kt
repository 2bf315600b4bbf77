/*
 * Nests ContinuationError, an exception that carries no message or cause.
 */
package com.evvelin.xcertplay.usbbt

class SdpServer {
  class ContinuationError() : Exception()
}
