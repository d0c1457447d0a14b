// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): TrackOutput.
package x;

import java.io.IOException;

public interface TrackOutput {
    /** Sample data read from an input; -1 at its end when allowed. */
    int a(c.DataReader input, int length, boolean allowEndOfInput) throws IOException;

    /** sampleMetadata(timeUs, flags, size, offset, cryptoData) */
    void b(long timeUs, int flags, int size, int offset, CryptoData cryptoData);

    /** Sample data from a buffer. */
    void c(int length, f.ParsableByteArray data);

    /** Sample data from a buffer, part of a sample. */
    void d(f.ParsableByteArray data, int length, int sampleDataPart);

    /** format */
    void f(c.Format format);

    /** Sample data read from an input, part of a sample. */
    int g(c.DataReader input, int length, boolean allowEndOfInput) throws IOException;
}
