package com.evvelin.xcertplay;

/**
 * How a vendor Bluetooth notice is shown.
 */
public final class VendorBluetoothNotice {
    private VendorBluetoothNotice() {
    }

    /**
     * Display choices: dialog, toast, or nothing.
     */
    public enum Show {
       DIALOG,
       TOAST,
       NOTHING;

       Show() {
       }
    }
}
