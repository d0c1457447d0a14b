// Stand-in for a piece of the outside media library (Media3's Util, shrunk and renamed).
package f;

import android.os.Build;

public final class MediaUtil {
    /** The device, for logs. */
    public static final String DEVICE_DEBUG_INFO = Build.MODEL + " API " + Build.VERSION.SDK_INT;

    /** ms to µs; the unset and end-of-source values stay. */
    public static long msToUs(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }

    /** The value clamped to [min, max]. */
    public static float constrainValue(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
