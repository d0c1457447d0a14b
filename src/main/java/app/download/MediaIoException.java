package app.download;

import java.io.IOException;

/**
 * I/O failure that carries a message and its cause.
 */
public final class MediaIoException extends IOException {
    /**
     * Can be caught as an IOException; the cause stays available from getCause().
     */
    public MediaIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
