package com.evvelin.xcertplay.transport;

/**
 * Byte counts for a run of instructions: the bytes written, and the data bytes among them.
 */
public final class Ch341I2cTransport$InstructionLengths {
   /**
    * dataBytes counts a subset of writtenBytes, so it is expected not to exceed it; nothing here
    * checks that.
    */
   public final int writtenBytes;
   public final int dataBytes;

   public Ch341I2cTransport$InstructionLengths(int writtenBytes, int dataBytes) {
      this.writtenBytes = writtenBytes;
      this.dataBytes = dataBytes;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("InstructionLengths(writtenBytes=");
      builder.append(this.writtenBytes);
      builder.append(", dataBytes=");
      builder.append(this.dataBytes);
      builder.append(")");
      return builder.toString();
   }

   @Override
   public final int hashCode() {
      // Example: (10, 4) hashes to 10*31 + 4 = 314. Different pairs can collide, such as (0, 31)
      // and (1, 0), which equals still tells apart.
      return this.writtenBytes * 31 + this.dataBytes;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof Ch341I2cTransport$InstructionLengths)) {
         return false;
      } else {
         Ch341I2cTransport$InstructionLengths lengths = (Ch341I2cTransport$InstructionLengths) other;
         if (this.writtenBytes != lengths.writtenBytes) {
            return false;
         } else {
            // Equal only when both counts match.
            return this.dataBytes == lengths.dataBytes;
         }
      }
   }
}
