package util;

import java.io.IOException;

/** Media errors. Both methods always throw. */
public final class Errors {
    private Errors() {
    }

    /** Data that does not have the expected format. */
    public static void formatError(String message) throws IOException {
        throw new IOException(message);
    }

    public static void ioError(String message) throws IOException {
        throw new IOException(message);
    }
}
