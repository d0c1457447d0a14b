// Stand-in for a piece of the outside media library: reads a byte array bit by bit, most
// significant bit first.
package util;

public final class BitReader {
    public final byte[] data;
    private final int byteLimit;
    private int byteOffset;
    private int bitOffset;

    public BitReader(byte[] data, int limit) {
        this.data = data;
        this.byteLimit = limit;
    }

    public int bitsLeft() {
        return (byteLimit - byteOffset) * 8 - bitOffset;
    }

    public int getBytePosition() {
        return byteOffset;
    }

    /** Moves to an absolute bit position. */
    public void setPosition(int position) {
        byteOffset = position / 8;
        bitOffset = position % 8;
    }

    public void skipBits(int numBits) {
        setPosition(byteOffset * 8 + bitOffset + numBits);
    }

    public void skipBytes(int numBytes) {
        byteOffset += numBytes;
    }

    public int readBits(int numBits) {
        int value = 0;
        for (int i = 0; i < numBits; i++) {
            value = value << 1 | data[byteOffset] >> 7 - bitOffset & 1;
            if (++bitOffset == 8) {
                bitOffset = 0;
                byteOffset++;
            }
        }
        return value;
    }

    /** Copies length whole bytes from a byte-aligned position. */
    public void readBytes(byte[] buffer, int length) {
        System.arraycopy(data, byteOffset, buffer, 0, length);
        byteOffset += length;
    }

    public void byteAlign() {
        if (bitOffset != 0) {
            bitOffset = 0;
            byteOffset++;
        }
    }
}
