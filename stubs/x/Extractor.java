// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Extractor.
package x;

import java.io.IOException;

public interface Extractor {
    /** release */
    void a();

    /** Reads from the input; -1 at the end of the input. */
    int b(MediaExtractorInput input, c.PositionHolder seekPosition) throws IOException;

    /** seek(position, timeUs) */
    void c(long position, long timeUs);

    /** sniff: whether the input looks like this extractor's format */
    boolean e(MediaExtractorInput input) throws IOException;

    /** init */
    void f(ExtractorOutput output);
}
