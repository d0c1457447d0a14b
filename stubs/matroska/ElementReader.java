// Stand-in for a piece of the outside media library: reads EBML variable-length integers.
package matroska;

import core.ParserException;
import extractor.ExtractorInput;

public final class ElementReader {
    private final byte[] scratch = new byte[8];
    /** Byte length of the last varint read. */
    public int lastLength;

    /**
     * The first byte's highest set bit gives the length (0x80 one byte, 0x40 two bytes...). With
     * removeLengthMask that marker bit is dropped from the value. This input has no end-of-input
     * signal, so allowEndOfInput changes nothing.
     */
    public long readUnsignedVarint(ExtractorInput input, boolean allowEndOfInput, boolean removeLengthMask, int maximumAllowedLength) throws ParserException {
        input.readFully(scratch, 0, 1);
        int first = scratch[0] & 0xFF;
        int length = Integer.numberOfLeadingZeros(first) - 23;
        if (length > 8 || length > maximumAllowedLength) {
            throw ParserException.createMalformed("varint of " + length + " bytes", null);
        }
        input.readFully(scratch, 1, length - 1);
        long value = removeLengthMask ? first & ~(0x80 >> length - 1) : first;
        for (int i = 1; i < length; i++) {
            value = value << 8 | scratch[i] & 0xFF;
        }
        lastLength = length;
        return value;
    }
}
