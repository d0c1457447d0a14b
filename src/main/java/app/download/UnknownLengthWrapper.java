package app.download;

import app.stream.WrappedSource;

/**
 * Wraps the given object; only getLength is overridden, always returning -1.
 */
public final class UnknownLengthWrapper extends WrappedSource {
    // The length is not known in advance.
    public final long getLength() {
        return -1L;
    }

    public UnknownLengthWrapper(Object input) {
        super(input);
    }
}
