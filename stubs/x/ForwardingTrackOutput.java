// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a TrackOutput
// that forwards everything to another.
package x;

import java.io.IOException;

/**
 * Hands every call, arguments unchanged, to the delegate TrackOutput given at construction,
 * returning the delegate's result where one exists.
 */
public class ForwardingTrackOutput implements TrackOutput {
    public final TrackOutput delegate;

    public ForwardingTrackOutput(TrackOutput delegate) {
        this.delegate = delegate;
    }

    @Override
    public int sampleData(c.DataReader input, int length, boolean allowEndOfInput) throws IOException {
        return delegate.sampleData(input, length, allowEndOfInput);
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
        delegate.sampleMetadata(timeUs, flags, size, offset, cryptoData);
    }

    @Override
    public void sampleData(int length, f.ParsableByteArray data) {
        delegate.sampleData(length, data);
    }

    @Override
    public void sampleData(f.ParsableByteArray data, int length, int sampleDataPart) {
        delegate.sampleData(data, length, sampleDataPart);
    }

    @Override
    public void format(c.Format format) {
        delegate.format(format);
    }

    @Override
    public int g(c.DataReader input, int length, boolean allowEndOfInput) throws IOException {
        return delegate.g(input, length, allowEndOfInput);
    }
}
