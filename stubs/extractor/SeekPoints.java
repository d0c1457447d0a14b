// Stand-in for a piece of the outside media library (Media3): SeekMap.SeekPoints, the points at or
// before and after a time.
package extractor;

public final class SeekPoints {
    public final SeekPoint first;
    public final SeekPoint second;

    public SeekPoints(SeekPoint first, SeekPoint second) {
        this.first = first;
        this.second = second;
    }
}
