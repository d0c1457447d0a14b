// Stand-in for a piece of the outside media library (Media3): SeekMap, the byte positions to read
// from for a time.
package extractor;

public interface SeekMap {
    boolean isSeekable();

    SeekPoints getSeekPoints(long timeUs);

    long getDurationUs();
}
