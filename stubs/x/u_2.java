// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a TrackOutput
// that forwards everything to another.
package x;

import java.io.IOException;

public class u_2 implements i0_2 {
    public final i0_2 delegate;

    public u_2(i0_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public int a(c.DataReader input, int length, boolean allowEndOfInput) throws IOException {
        return delegate.a(input, length, allowEndOfInput);
    }

    @Override
    public void b(long timeUs, int flags, int size, int offset, h0_2 cryptoData) {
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
