// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): TsExtractor. It
// demuxes nothing: it keeps its settings and output, checks the TS sync bytes when sniffing, and
// every read ends the input.
package e1;

import java.io.IOException;

public final class TsExtractor implements x.Extractor {
    public final int mode;
    public final u0.SubtitleParserFactory subtitleParserFactory;
    public final f.TimestampAdjuster timestampAdjuster;
    public final f_2 payloadReaderFactory;
    public x.ExtractorOutput output;

    public TsExtractor(int mode, u0.SubtitleParserFactory subtitleParserFactory, f.TimestampAdjuster timestampAdjuster, f_2 payloadReaderFactory) {
        this.mode = mode;
        this.subtitleParserFactory = subtitleParserFactory;
        this.timestampAdjuster = timestampAdjuster;
        this.payloadReaderFactory = payloadReaderFactory;
    }

    @Override
    public void release() {
    }

    @Override
    public int read(x.MediaExtractorInput input, c.PositionHolder seekPosition) {
        return -1;
    }

    /** A seek: no read is under way, so there is nothing to drop. */
    @Override
    public void seek(long position, long timeUs) {
    }

    /** True when the first two 188-byte packets each start with the sync byte 0x47. */
    @Override
    public boolean sniff(x.MediaExtractorInput input) {
        byte[] packets = new byte[2 * 188];
        try {
            int filled = 0;
            int read;
            while (filled < packets.length && (read = input.read(packets, filled, packets.length - filled)) > 0) {
                filled += read;
            }
            if (filled < packets.length) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        for (int i = 0; i < packets.length; i += 188) {
            if (packets[i] != 0x47) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void init(x.ExtractorOutput output) {
        this.output = output;
    }
}
