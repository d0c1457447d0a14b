package app.download;

import c.DataReader;
import c.Format;
import f.ParsableByteArray;
import x.CryptoData;
import x.TrackOutput;
import x.ForwardingTrackOutput;
import x.WarningLog;

import java.io.EOFException;
import java.util.ArrayDeque;

/**
 * Forwards samples with timestamps shifted by timeOffsetUs. For AVC it keeps only samples
 * containing a video NAL start. nalIndex entries hold a NAL header's stream byte offset and
 * its NAL type.
 */
public final class H264TrackOutput extends ForwardingTrackOutput {
    public final ArrayDeque<SampleEntry> nalIndex = new ArrayDeque<>();
    public final long timeOffsetUs;
    public long totalBytes;
    /**
     * Starting at all ones means the first bytes of the stream cannot complete a start code with
     * imaginary leading zeros.
     */
    public int startCodeWindow = -1;
    public boolean isAvc = true;

    public H264TrackOutput(TrackOutput outputHolder, long timeOffsetUs) {
        super(outputHolder);
        this.timeOffsetUs = timeOffsetUs;
    }

    @Override
    public final int sampleData(DataReader extractorInput, int length, boolean allowEndOfInput) {
        try {
            // Reads at most 8192 bytes per call. End of input returns -1 only when allowEndOfInput
            // is set; otherwise it throws EOFException.
            int min = Math.min(length, 8192);
            byte[] buffer = new byte[min];
            int read = extractorInput.read(buffer, 0, min);
            if (read >= 0) {
                sampleData(new ParsableByteArray(buffer, read), read, 0);
                return read;
            } else if (allowEndOfInput) {
                return -1;
            } else {
                throw new EOFException();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public final void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData drmInitData) {
        // The sample spans bytes [sampleStart, sampleEnd). Example: totalBytes 1000, offset 0, size
        // 200 gives 800 to 1000.
        long sampleEnd = this.totalBytes - offset;
        long sampleStart = sampleEnd - size;
        // Non-AVC tracks keep every sample.
        boolean keep = !this.isAvc;
        // Keep the sample only if a video NAL unit (types 1 to 5) starts inside it
        while (!this.nalIndex.isEmpty() && this.nalIndex.peek().byteOffset < sampleEnd) {
            SampleEntry sampleEntry = this.nalIndex.remove();
            // Entries before sampleStart are dropped without counting.
            if (sampleEntry.byteOffset >= sampleStart) {
                int nalType = sampleEntry.nalType;
                if (nalType >= 1 && nalType <= 5) {
                    keep = true;
                }
            }
        }
        if (keep) {
            super.sampleMetadata(timeUs - this.timeOffsetUs, flags, size, offset, drmInitData);
        }
    }

    @Override
    public final void sampleData(int length, ParsableByteArray parsableBuffer) {
        sampleData(parsableBuffer, length, 0);
    }

    @Override
    public final void sampleData(ParsableByteArray parsableBuffer, int length, int sampleDataPart) {
        byte[] data = parsableBuffer.data;
        int position = parsableBuffer.position;
        if (this.isAvc) {
            for (int index = 0; index < length; index++) {
                // Keeps the last four bytes seen, newest in the low byte.
                this.startCodeWindow = (data[position + index] & 255) | (this.startCodeWindow << 8);
                int window = this.startCodeWindow;
                // 0x000001 start code followed by the NAL header byte
                if ((window & -256) == 256) {
                    // The index is bounded at 65536 pending entries; past that a start code is
                    // not recorded, but the chunk's bytes still pass on.
                    if (this.nalIndex.size() >= 65536) {
                        WarningLog.warn("TS NAL index exceeds limit");
                        continue;
                    }
                    // Records the header byte's absolute offset and its NAL type, the low five
                    // bits.
                    this.nalIndex.add(new SampleEntry(this.totalBytes + index, window & 31));
                }
            }
        }
        this.totalBytes += length;
        super.sampleData(parsableBuffer, length, sampleDataPart);
    }

    @Override
    public final void format(Format format) {
        // Only video/avc streams are scanned for start codes.
        this.isAvc = "video/avc".equals(format.sampleMimeType);
        super.format(format);
    }

    @Override
    public final int g(DataReader extractorInput, int length, boolean allowEndOfInput) {
        return sampleData(extractorInput, length, allowEndOfInput);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
