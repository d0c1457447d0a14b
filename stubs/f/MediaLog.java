// Stand-in for a piece of the outside media library (Media3's Log, shrunk and renamed).
package f;

import android.util.Log;

public final class MediaLog {
    /** info */
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
