package ui;

import java.io.IOException;

/**
 * Reports a storage failure of a download. It has no screen to show on (the service calls it from
 * worker threads), so the message fails the download and is shown with the failed record.
 */
public final class Toaster {
    private Toaster() {
    }

    public static void fail(String message) throws IOException {
        throw new IOException(message);
    }
}
