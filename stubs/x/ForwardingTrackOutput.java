// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a TrackOutput
// that forwards everything to another.
package x;

import java.io.IOException;

public class ForwardingTrackOutput implements TrackOutput {
    public final TrackOutput delegate;

    public ForwardingTrackOutput(TrackOutput delegate) {
        this.delegate = delegate;
    }

    @Override
    public int a(c.DataReader input, int length, boolean allowEndOfInput) throws IOException {
        return delegate.a(input, length, allowEndOfInput);
    }

    @Override
    public void b(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
        delegate.b(timeUs, flags, size, offset, cryptoData);
    }

    @Override
    public void c(int length, f.ParsableByteArray data) {
        delegate.c(length, data);
    }

    @Override
    public void d(f.ParsableByteArray data, int length, int sampleDataPart) {
        delegate.d(data, length, sampleDataPart);
    }

    @Override
    public void f(c.Format format) {
        delegate.f(format);
    }

    @Override
    public int g(c.DataReader input, int length, boolean allowEndOfInput) throws IOException {
        return delegate.g(input, length, allowEndOfInput);
    }
}
