// Stand-in for a piece of the outside media library: argument and state checks, array joining,
// and the audio manager kept once it is looked up.
package audio;

import android.media.AudioManager;

public final class Assertions {
    public static AudioManager audioManager;

    private Assertions() {
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkArgument(boolean expression, String messageTemplate, long value) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(messageTemplate, value));
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /** Joins the arrays in order into one. */
    public static long[] concat(long[]... arrays) {
        int length = 0;
        for (long[] array : arrays) {
            length += array.length;
        }
        long[] result = new long[length];
        int position = 0;
        for (long[] array : arrays) {
            System.arraycopy(array, 0, result, position, array.length);
            position += array.length;
        }
        return result;
    }
}
