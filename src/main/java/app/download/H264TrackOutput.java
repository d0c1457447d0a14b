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
 * containing a video NAL start. In nalIndex entries, timeUs holds a stream byte offset and
 * sizeBytes the NAL type.
 */
public final class H264TrackOutput extends ForwardingTrackOutput {
    public final ArrayDeque nalIndex = new ArrayDeque();
    public final long timeOffsetUs;
    public long totalBytes;
    /**
     * Starting at all ones means the first bytes of the stream cannot complete a start code with
     * imaginary leading zeros.
     */
    public int startCodeWindow = -1;
    public boolean isAvc = true;

    public H264TrackOutput(TrackOutput outputHolder, long j) {
        super(outputHolder);
        this.timeOffsetUs = j;
    }

    @Override
    public final int sampleData(DataReader extractorInput, int i, boolean z) {
        try {
            // Reads at most 8192 bytes per call. End of input returns -1 only when z is set;
            // otherwise it throws EOFException.
            int min = Math.min(i, 8192);
            byte[] bArr = new byte[min];
            int read = extractorInput.read(bArr, 0, min);
            if (read >= 0) {
                sampleData(new ParsableByteArray(bArr, read), read, 0);
                return read;
            } else if (z) {
                return -1;
            } else {
                throw new EOFException();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    public final void sampleMetadata(long j, int i, int i2, int i3, CryptoData drmInitData) {
        // The sample spans bytes [sampleStart, sampleEnd). Example: totalBytes 1000, i3 0, i2 200
        // gives 800 to 1000.
        long sampleEnd = this.totalBytes - i3;
        long sampleStart = sampleEnd - i2;
        // Non-AVC tracks keep every sample.
        boolean z = !this.isAvc;
        // Keep the sample only if a video NAL unit (types 1 to 5) starts inside it
        while (!this.nalIndex.isEmpty() && ((SampleEntry) this.nalIndex.peek()).timeUs < sampleEnd) {
            SampleEntry sampleEntry = (SampleEntry) this.nalIndex.remove();
            // Entries before sampleStart are dropped without counting.
            if (sampleEntry.timeUs >= sampleStart) {
                int i4 = sampleEntry.sizeBytes;
                if (i4 >= 1 && i4 <= 5) {
                    z = true;
                }
            }
        }
        if (z) {
            super.sampleMetadata(j - this.timeOffsetUs, i, i2, i3, drmInitData);
        }
    }

    @Override
    public final void sampleData(int i, ParsableByteArray parsableBuffer) {
        sampleData(parsableBuffer, i, 0);
    }

    @Override
    public final void sampleData(ParsableByteArray parsableBuffer, int i, int i2) {
        byte[] bArr = parsableBuffer.data;
        int position = parsableBuffer.position;
        if (this.isAvc) {
            for (int i3 = 0; i3 < i; i3++) {
                // Keeps the last four bytes seen, newest in the low byte.
                this.startCodeWindow = (bArr[position + i3] & 255) | (this.startCodeWindow << 8);
                int i4 = this.startCodeWindow;
                // 0x000001 start code followed by the NAL header byte
                if ((i4 & -256) == 256) {
                    // The index is bounded at 65536 pending entries; past that a start code is
                    // not recorded, but the chunk's bytes still pass on.
                    if (this.nalIndex.size() >= 65536) {
                        WarningLog.warn("TS NAL index exceeds limit");
                        continue;
                    }
                    // Records the header byte's absolute offset and its NAL type, the low five
                    // bits.
                    this.nalIndex.add(new SampleEntry(this.totalBytes + i3, i4 & 31));
                }
            }
        }
        this.totalBytes += i;
        super.sampleData(parsableBuffer, i, i2);
    }

    @Override
    public final void format(Format format) {
        // Only video/avc streams are scanned for start codes.
        this.isAvc = "video/avc".equals(format.sampleMimeType);
        super.format(format);
    }

    @Override
    public final int g(DataReader extractorInput, int i, boolean z) {
        return sampleData(extractorInput, i, z);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
