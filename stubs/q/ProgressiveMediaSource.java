// Stand-in for a piece of the outside media library (Media3's ProgressiveMediaSource, shrunk and
// renamed). It reads no media: preparing inits the extractors against this output, which keeps the
// seek map they publish; the duration is that map's.
package q;

public final class ProgressiveMediaSource implements x.ExtractorOutput {
    public final c.MediaItem mediaItem;
    public final c0.TsPlayerAction extractorsFactory;
    public extractor.SeekMap seekMap;

    public ProgressiveMediaSource(c.MediaItem mediaItem, c0.TsPlayerAction extractorsFactory) {
        this.mediaItem = mediaItem;
        this.extractorsFactory = extractorsFactory;
    }

    public void prepareSource() {
        for (x.Extractor extractor : extractorsFactory.createExtractors()) {
            extractor.init(this);
        }
    }

    /** In µs; Long.MIN_VALUE + 1 until a seek map says. */
    public long durationUs() {
        return seekMap == null ? -9223372036854775807L : seekMap.getDurationUs();
    }

    @Override
    public x.TrackOutput track(int id, int type) {
        throw new UnsupportedOperationException("The stand-in media source keeps no samples");
    }

    @Override
    public void endTracks() {
    }

    @Override
    public void seekMap(extractor.SeekMap seekMap) {
        this.seekMap = seekMap;
    }
}
