// Stand-in for a piece of the outside media library: an extractor input that forwards to another.
package app.stream;

import extractor.ExtractorInput;

public class WrappedSource implements x.MediaExtractorInput {
    public final ExtractorInput input;

    public WrappedSource(Object input) {
        this.input = (ExtractorInput) input;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws java.io.IOException {
        return input.read(buffer, offset, length);
    }

    @Override
    public long getLength() {
        return input.getLength();
    }

    @Override
    public void readFully(byte[] target, int offset, int length) {
        input.readFully(target, offset, length);
    }

    @Override
    public void skipFully(int length) {
        input.skipFully(length);
    }
}
