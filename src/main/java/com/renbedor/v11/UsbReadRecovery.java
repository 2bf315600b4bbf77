/*
 * Waits for a completed USB request, giving a wait that came back null one bounded second chance
 * and logging which outcome followed.
 */
package com.renbedor.v11;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;
import android.os.SystemClock;

import java.util.concurrent.TimeoutException;

/**
 * Waits for a USB read completion; when the first wait yields nothing, waits once more within the
 * remaining budget, capped at MAX_EXTRA_WAIT_MS.
 */
public final class UsbReadRecovery {
  private static final long MAX_EXTRA_WAIT_MS = 100;

  private UsbReadRecovery() {}

  public static UsbRequest waitForRead(UsbDeviceConnection connection, long timeoutMs)
      throws TimeoutException {
    long first = SystemClock.elapsedRealtime();
    UsbRequest completed = connection.requestWait(timeoutMs);
    if (completed != null) return completed;

    // Budget left after the first wait; e.g. timeoutMs 500 with 120 ms already spent leaves 380,
    // so the second wait gets min(380, 100) = 100 ms.
    long remaining = timeoutMs - (SystemClock.elapsedRealtime() - first);
    if (remaining <= 0) {
      LinkDiagnostics.usbRead("null_budget_exhausted");
      return null;
    }
    try {
      UsbRequest recovered =
          connection.requestWait(Math.min(remaining, MAX_EXTRA_WAIT_MS));
      LinkDiagnostics.usbRead(recovered == null ? "null_after_rewait" : "request_after_rewait");
      return recovered;
    } catch (TimeoutException e) {
      LinkDiagnostics.usbRead("rewait_timeout");
      return null;
    }
  }
}
