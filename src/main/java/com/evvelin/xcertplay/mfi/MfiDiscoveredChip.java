/*
 * Immutable record of a found chip: its 7-bit address, the 8-bit write and read addresses, and the
 * device version. All four ints are supplied by the caller; nothing here derives the 8-bit
 * addresses from the 7-bit one. Equality and hashing cover every field.
 */
package com.evvelin.xcertplay.mfi;

public final class MfiDiscoveredChip {
    public final int address7Bit;
    public final int writeAddress8Bit;
    public final int readAddress8Bit;
    public final int deviceVersion;

    public MfiDiscoveredChip(int address7Bit, int writeAddress8Bit, int readAddress8Bit, int deviceVersion) {
        this.address7Bit = address7Bit;
        this.writeAddress8Bit = writeAddress8Bit;
        this.readAddress8Bit = readAddress8Bit;
        this.deviceVersion = deviceVersion;
    }

    @Override
    public boolean equals(Object o) {
        MfiDiscoveredChip mfiDiscoveredChip;
        if (this == o) return true;
        if (!(o instanceof MfiDiscoveredChip)) return false;
        if (this.address7Bit != (mfiDiscoveredChip = (MfiDiscoveredChip) o).address7Bit) return false;
        if (this.writeAddress8Bit != mfiDiscoveredChip.writeAddress8Bit) return false;
        if (this.readAddress8Bit != mfiDiscoveredChip.readAddress8Bit) return false;
        if (this.deviceVersion == mfiDiscoveredChip.deviceVersion) return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier polynomial over the four fields in declaration order. For
        // example, fields 1, 2, 3 and 4 give 1, then 33, then 1026, then 31810.
        int result = 0;
        result = result * 31 + this.address7Bit;
        result = result * 31 + this.writeAddress8Bit;
        result = result * 31 + this.readAddress8Bit;
        result = result * 31 + this.deviceVersion;
        return result;
    }

    @Override
    public String toString() {
        return "MfiDiscoveredChip(address7Bit=" + this.address7Bit + ", writeAddress8Bit=" + this.writeAddress8Bit + ", readAddress8Bit=" + this.readAddress8Bit + ", deviceVersion=" + this.deviceVersion + ')';
    }
}
