// Stand-in for a piece of the outside media library (Media3's DefaultTrackSelector
// TrackInfo.Factory, shrunk and renamed).
package s;

import com.google.common.collect.ImmutableList;

public interface TrackInfoFactory {
    /** The track infos of one track group for a renderer. */
    ImmutableList c(int rendererIndex, c.TrackGroup trackGroup, int[] formatSupports);
}
