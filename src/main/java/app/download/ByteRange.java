/*
 * Tracks progress through an inclusive byte range [start, end], with position counting bytes done
 * relative to start.
 */
package app.download;

public final class ByteRange {
    public final long start;
    public final long end;
    public volatile long position;

    public ByteRange(long start, long end, long startPosition) {
        this.start = start;
        this.end = end;
        // Clamped to 0..length; e.g. start 100, end 199 gives length 100, so startPosition 150
        // becomes 100 and isComplete is true at once.
        this.position = Math.max(0, Math.min(startPosition, end - start + 1));
    }

    public final boolean isComplete() {
        return position >= end - start + 1;
    }
}
