package util;

import android.util.Log;

import java.io.IOException;

/**
 * Failure helpers of the parsers. The fail and invalid methods always throw, so the caller's
 * return after them is never reached; warn only logs.
 */
public final class DashLog {
    private DashLog() {
    }

    public static void failUnsupported(String message) throws IOException {
        throw new IOException(message);
    }

    public static void failIo(String message) throws IOException {
        throw new IOException(message);
    }

    public static void invalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void invalidState(String message) {
        throw new IllegalStateException(message);
    }

    public static void warn(String message) {
        Log.w("DashLog", message);
    }
}
