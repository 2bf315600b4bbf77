/*
 * Wraps the platform trace section calls and writes a byte array to a USB bulk endpoint. The write
 * loop sends the data in one or more chunks and stops at the first failed or short transfer.
 */
package androidx.tracing;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.evvelin.xcertplay.compat.RealApi;

import java.util.Objects;
import java.util.Arrays;

public abstract class TraceApi18Impl {

   public static void beginSection(String sectionName) {
      android.os.Trace.beginSection(sectionName);
   }

   public static void endSection() {
      android.os.Trace.endSection();
   }

   /**
    * Returns the number of bytes accepted, or the failure code if the very first transfer fails.
    * For example, 40000 bytes below SDK 28 go as 16384, 16384 and 7232. Empty data returns 0
    * without calling bulkTransfer.
    */
   public static int bulkWriteAll(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] data, int timeoutMillis) {
        Objects.requireNonNull(endpoint, "endpoint");

        int total = data.length;
        // Older platforms cap a single bulk transfer at 16 KiB
        int maxChunkSize = RealApi.SDK_INT < 28 ? 16384 : Integer.MAX_VALUE;

        int offset = 0;
        while (offset < total) {
            int length = Math.min(maxChunkSize, total - offset);

            int transferred;
            // A single transfer of the whole array uses the overload without an offset.
            if (offset == 0 && length == data.length) {
                transferred = connection.bulkTransfer(endpoint, data, length, timeoutMillis);
            } else if (RealApi.SDK_INT >= 18) {
                transferred = connection.bulkTransfer(endpoint, data, offset, length, timeoutMillis);
            } else {
                // Without the offset overload, the chunk is copied into a fresh array starting at
                // index 0.
                byte[] chunk = Arrays.copyOfRange(data, offset, offset + length);
                transferred = connection.bulkTransfer(endpoint, chunk, length, timeoutMillis);
            }

            if (transferred <= 0) {
                // A later failure reports the bytes already sent, so the caller can't tell it
                // apart from a short write.
                return offset == 0 ? transferred : offset;
            }

            offset += transferred;

            if (transferred != length) {
                return offset;
            }
        }
        return offset;
    }

}
