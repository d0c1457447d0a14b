package util;

import android.util.Log;

import java.io.IOException;

/**
 * Failure helpers of the parsers. The fail methods and invalidArgument throw; invalidState and
 * warn only log, so the caller's return after invalidState skips what it was given.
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
        Log.e("DashLog", message);
    }

    public static void warn(String message) {
        Log.w("DashLog", message);
    }
}
