// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): ExtractorOutput.
package x;

public interface ExtractorOutput {
    /** track(id, type) */
    TrackOutput track(int id, int type);

    void endTracks();

    void seekMap(extractor.SeekMap seekMap);
}
