package app.download;

import c.k_2;
import c.s_2;
import f.y_2;
import x.h0_2;
import x.i0_2;
import x.u_2;
import x.x_2;

import java.io.EOFException;
import java.util.ArrayDeque;

/**
 * Forwards samples with timestamps shifted by timeOffsetUs. For AVC it keeps only samples
 * containing a video NAL start. nalIndex entries hold a NAL header's stream byte offset and
 * its NAL type.
 */
public final class H264TrackOutput extends u_2 {
    public final ArrayDeque<SampleEntry> nalIndex = new ArrayDeque<>();
    public final long timeOffsetUs;
    public long totalBytes;
    /**
     * Starting at all ones means the first bytes of the stream cannot complete a start code with
     * imaginary leading zeros.
     */
    public int startCodeWindow = -1;
    public boolean isAvc = true;

    public H264TrackOutput(i0_2 outputHolder, long timeOffsetUs) {
        super(outputHolder);
        this.timeOffsetUs = timeOffsetUs;
    }

    @Override
    public final int a(k_2 extractorInput, int length, boolean allowEndOfInput) {
        try {
            // Reads at most 8192 bytes per call. End of input returns -1 only when allowEndOfInput
            // is set; otherwise it throws EOFException.
            int min = Math.min(length, 8192);
            byte[] buffer = new byte[min];
            int read = extractorInput.read(buffer, 0, min);
            if (read >= 0) {
                d(new y_2(buffer, read), read, 0);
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
    public final void b(long timeUs, int flags, int size, int offset, h0_2 drmInitData) {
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
            super.b(timeUs - this.timeOffsetUs, flags, size, offset, drmInitData);
        }
    }

    @Override
    public final void c(int length, y_2 parsableBuffer) {
        d(parsableBuffer, length, 0);
    }

    @Override
    public final void d(y_2 parsableBuffer, int length, int sampleDataPart) {
        byte[] data = parsableBuffer.a;
        int position = parsableBuffer.b_3;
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
                        x_2.c("TS NAL index exceeds limit");
                        continue;
                    }
                    // Records the header byte's absolute offset and its NAL type, the low five
                    // bits.
                    this.nalIndex.add(new SampleEntry(this.totalBytes + index, window & 31));
                }
            }
        }
        this.totalBytes += length;
        super.d(parsableBuffer, length, sampleDataPart);
    }

    @Override
    public final void f(s_2 format) {
        // Only video/avc streams are scanned for start codes.
        this.isAvc = "video/avc".equals(format.p);
        super.f(format);
    }

    @Override
    public final int g(k_2 extractorInput, int length, boolean allowEndOfInput) {
        return a(extractorInput, length, allowEndOfInput);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
