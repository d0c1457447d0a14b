// Stand-in for a piece of the outside media library (Media3): Util.
package util;

public final class Util {
    /** The value clamped to [min, max]. */
    public static long constrainValue(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
