// Stand-in for a piece of the outside media library: its logger.
package base;

import android.util.Log;

public final class Log2 {
    private Log2() {
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
