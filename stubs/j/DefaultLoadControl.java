// Stand-in for a piece of the outside media library (Media3's DefaultLoadControl, shrunk and
// renamed): keeps its buffer settings.
package j;

import java.util.HashMap;

/**
 * Keeps the buffer settings as given; unlike Media3's DefaultLoadControl, its constructor runs no
 * assertGreaterOrEqual checks, so out-of-order buffer durations are accepted.
 */
public final class DefaultLoadControl {
    public final t.DefaultAllocator allocator;
    public final int[] b;
    public final boolean prioritizeTimeOverSizeThresholds;
    public final HashMap targetBufferBytesByPlayer;

    public DefaultLoadControl(t.DefaultAllocator allocator, int minBufferAudioMs, int minBufferVideoMs, int maxBufferAudioMs, int maxBufferVideoMs,
            int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, int playbackAfterRebufferLocalMs,
            int playbackLocalMs, int targetBufferBytes, boolean prioritizeTimeOverSize, HashMap targetBufferBytesByPlayer) {
        this.allocator = allocator;
        b = new int[] {minBufferAudioMs, minBufferVideoMs, maxBufferAudioMs, maxBufferVideoMs, bufferForPlaybackMs,
                bufferForPlaybackAfterRebufferMs, playbackAfterRebufferLocalMs, playbackLocalMs, targetBufferBytes};
        prioritizeTimeOverSizeThresholds = prioritizeTimeOverSize;
        this.targetBufferBytesByPlayer = targetBufferBytesByPlayer;
    }

    /** Throws unless value is at least min. */
    public static void assertGreaterOrEqual(int value, int min, String name, String minName) {
        if (value < min) {
            throw new IllegalArgumentException(name + " is below " + minName);
        }
    }
}
