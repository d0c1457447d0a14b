// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): TrackOutput.
package x;

import java.io.IOException;

public interface TrackOutput {
    /** Sample data read from an input; -1 at its end when allowed. */
    int sampleData(c.DataReader input, int length, boolean allowEndOfInput) throws IOException;

    /** sampleMetadata(timeUs, flags, size, offset, cryptoData) */
    void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData);

    /** Sample data from a buffer. */
    void sampleData(int length, f.ParsableByteArray data);

    /** Sample data from a buffer, part of a sample. */
    void sampleData(f.ParsableByteArray data, int length, int sampleDataPart);

    void format(c.Format format);

    /** Sample data read from an input, part of a sample. */
    int g(c.DataReader input, int length, boolean allowEndOfInput) throws IOException;
}
