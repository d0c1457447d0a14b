// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Extractor.
package x;

import java.io.IOException;

public interface Extractor {
    void release();

    /** Reads from the input; -1 at the end of the input. */
    int read(MediaExtractorInput input, c.PositionHolder seekPosition) throws IOException;

    /** seek(position, timeUs) */
    void seek(long position, long timeUs);

    /** sniff: whether the input looks like this extractor's format */
    boolean sniff(MediaExtractorInput input) throws IOException;

    void init(ExtractorOutput output);
}
