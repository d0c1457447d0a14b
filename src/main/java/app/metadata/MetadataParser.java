/*
 * Decodes two metadata formats, and kind chooses which. Kind 0 accepts only sections whose first
 * byte is 't' and hands them to parseAit, which walks the section bit by bit and yields AitEntry
 * items. Any other kind reads two null-terminated strings, two longs and the remaining bytes into
 * a single RawEntry. Both read the buffer's backing array up to its limit.
 */
package app.metadata;

import buffer.MetadataInput;

import common.Metadata;
import common.MetadataList;

import decoder.ByteBufferMetadataDecoder;

import emsg.RawEntry;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import util.BitReader;
import util.ParsableBuffer;

/**
 * Holds no state besides kind, so one instance can parse any number of buffers.
 */
public final class MetadataParser extends ByteBufferMetadataDecoder {

    public final int kind;

    public MetadataParser(int kind) {
        this.kind = kind;
    }

    @Override
    public MetadataList parse(MetadataInput input, ByteBuffer buffer) {
        switch (kind) {
            case 0:
                if (buffer.get() == 't') { // application information table id
                    return parseAit(buffer.array(), buffer.limit());
                }
                // Any other table id yields null rather than an empty list.
                return null;
            default:
                ParsableBuffer data = new ParsableBuffer(buffer.array(), buffer.limit());
                // A null string from the reader ends parsing with a NullPointerException.
                String schemeIdUri = Objects.requireNonNull(data.readNullTerminatedString());
                String value = Objects.requireNonNull(data.readNullTerminatedString());
                long timescale = data.readLong();
                long presentationTimeDelta = data.readLong();
                // Everything left between the reader's position and its limit becomes the payload.
                byte[] payload = Arrays.copyOfRange(data.data, data.position, data.limit);
                return new MetadataList(new Metadata[]{
                        new RawEntry(schemeIdUri, value, timescale, presentationTimeDelta, payload)
                });
        }
    }

    /** Collects the entries that carry both an HTTP URL base and a location; null when there are none. */
    private static MetadataList parseAit(byte[] data, int limit) {
        BitReader reader = new BitReader(data, limit);

        // After 24 bits the byte position is 3, so a section length of 40 gives end = 3 + 40 - 4 =
        // 39.
        reader.skipBits(12);
        int sectionLength = reader.readBits(12);
        int end = reader.getBytePosition() + sectionLength - 4; // excludes the CRC
        // Skips 44 more header bits, then reads a 12-bit length and skips that many bytes of
        // common descriptors, then 16 further bits before the application loop.
        reader.skipBits(44);
        reader.skipBytes(reader.readBits(12)); // common descriptors
        reader.skipBits(8 + 8);

        ArrayList<AitEntry> entries = new ArrayList<>();
        // Each pass reads one application: a 6-byte identifier, an 8-bit control code, 4 skipped
        // bits and a 12-bit length for its descriptors.
        while (reader.getBytePosition() < end) {
            reader.skipBits(8 * 6); // application identifier
            int applicationControlCode = reader.readBits(8);
            reader.skipBits(4);
            int applicationDescriptorsLength = reader.readBits(12);
            int descriptoryEnd = reader.getBytePosition() + applicationDescriptorsLength;

            String transportProtocolLabel = null;
            String url = null;
            while (reader.getBytePosition() < descriptoryEnd) {
                int tag = reader.readBits(8);
                int length = reader.readBits(8);
                // descriptorEnd lets the reader jump to the next descriptor however much this
                // one's parsing consumed, so unknown tags are skipped by their length.
                int descriptorEnd = reader.getBytePosition() + length;

                if (tag == 2) { // transport protocol descriptor
                    int protocolId = reader.readBits(16);
                    reader.skipBits(8); // transport protocol label
                    if (protocolId == 3) { // HTTP
                        // A single HTTP descriptor can hold several URL bases; each one overwrites
                        // the previous, so the last one is kept.
                        while (reader.getBytePosition() < descriptorEnd) {
                            int labelLength = reader.readBits(8);
                            byte[] label = new byte[labelLength];
                            reader.readBytes(label, labelLength);
                            transportProtocolLabel = new String(label, StandardCharsets.US_ASCII); // URL base
                            int selectorLength = reader.readBits(8);
                            // URL extensions are skipped.
                            for (int i = 0; i < selectorLength; i++) {
                                reader.skipBytes(reader.readBits(8));
                            }
                        }
                    }
                } else if (tag == 21) { // simple application location descriptor
                    byte[] location = new byte[length];
                    reader.readBytes(location, length);
                    url = new String(location, StandardCharsets.US_ASCII);
                }
                // setPosition takes a bit offset, hence the multiplication by 8.
                reader.setPosition(descriptorEnd * 8);
            }
            // Realigns to the end of this application's descriptors even if a descriptor read past
            // it.
            reader.setPosition(descriptoryEnd * 8);

            // Applications lacking either a URL base or a location are dropped.
            if (transportProtocolLabel != null && url != null) {
                // The entry URL is the URL base followed directly by the location, with no
                // separator added.
                String control = transportProtocolLabel.concat(url);
                entries.add(new AitEntry(applicationControlCode, control));
            }
        }
        // null instead of an empty list tells the caller there is nothing to report.
        return entries.isEmpty() ? null : new MetadataList(entries);
    }
}
