// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): ExtractorOutput.
package x;

public interface p_2 {
    /** track(id, type) */
    i0_2 a(int id, int type);

    /** endTracks */
    void b();

    /** seekMap */
    void c(extractor.SeekMap seekMap);
}
