// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): its warning log.
package x;

import android.util.Log;

public final class WarningLog {
    public static void warn(String message) {
        Log.w("Media3", message);
    }
}
