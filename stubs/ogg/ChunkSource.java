// Stand-in for a piece of the outside media library (Media3): the Ogg seeker's bounds; byteCount
// counts granules.
package ogg;

public final class ChunkSource {
    public final Track track;
    public final long startOffset;
    public final long endOffset;
    public final long byteCount;

    public ChunkSource(Track track, long startOffset, long endOffset, long byteCount) {
        this.track = track;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.byteCount = byteCount;
    }

    /** The stream reader: granules per second. */
    public static final class Track {
        public final long timescale;

        public Track(long timescale) {
            this.timescale = timescale;
        }
    }
}
