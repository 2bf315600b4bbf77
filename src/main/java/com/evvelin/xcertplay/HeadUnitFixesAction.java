/*
 * Wraps one BluetoothAdapter operation as a no-argument Kotlin function chosen by id. Ids 0, 1 and
 * 2 all turn the adapter on and return the result as a Boolean. Any other id opens an insecure
 * RFCOMM listening socket registered under CarRfcommCheck.CHECK_UUID and returns a Closeable whose
 * close shuts that socket.
 */
package com.evvelin.xcertplay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.evvelin.xcertplay.compat.CarRfcommCheck;

import java.io.Closeable;
import java.io.IOException;

import kotlin.jvm.functions.Function0;

public final class HeadUnitFixesAction implements Function0 {
    /**
     * Picks the branch taken in invoke and is fixed at construction.
     */
    public final int id;
    public final BluetoothAdapter adapter;

    public HeadUnitFixesAction(BluetoothAdapter bluetoothAdapter, int i) {
        this.id = i;
        this.adapter = bluetoothAdapter;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.id) {
            case 0:
                return Boolean.valueOf(this.adapter.enable());
            case 1:
                return Boolean.valueOf(this.adapter.enable());
            case 2:
                return Boolean.valueOf(this.adapter.enable());
            default:
                final BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord;
                try {
                    // The listener stays open until the caller closes the returned Closeable, so
                    // the caller owns it.
                    listenUsingInsecureRfcommWithServiceRecord = this.adapter.listenUsingInsecureRfcommWithServiceRecord("RenbeDor RFCOMM check", CarRfcommCheck.CHECK_UUID);
                } catch (IOException e) {
                    // sneakyThrow never returns. Its declared return type only lets this line
                    // compile as a throw, so the IOException reaches the caller unwrapped.
                    throw sneakyThrow(e);
                }
                return (Closeable) new Closeable() {
                    @Override // java.io.Closeable, java.lang.AutoCloseable
                    public final void close() throws IOException {
                        listenUsingInsecureRfcommWithServiceRecord.close();
                    }
                };
        }
    }

    // Passes a checked exception on unchanged, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
