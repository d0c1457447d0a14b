// Stand-in for a piece of the outside media library (Media3): SeekPoint, a time and the byte
// position to read it from.
package extractor;

public final class SeekPoint {
    public final long timeUs;
    public final long position;

    public SeekPoint(long timeUs, long position) {
        this.timeUs = timeUs;
        this.position = position;
    }
}
