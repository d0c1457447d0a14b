// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): ExtractorOutput.
package x;

public interface ExtractorOutput {
    /** track(id, type) */
    TrackOutput a(int id, int type);

    /** endTracks */
    void b();

    /** seekMap */
    void c(extractor.SeekMap seekMap);
}
