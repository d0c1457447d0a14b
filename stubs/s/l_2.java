// Stand-in for a piece of the outside media library (Media3's DefaultTrackSelector
// TrackInfo.Factory, shrunk and renamed).
package s;

public interface l_2 {
    /** The track infos of one track group for a renderer. */
    j1.v0_2 c(int rendererIndex, c.w0_2 trackGroup, int[] formatSupports);
}
