// Stand-in for a piece of the outside media library (Media3's DefaultTrackSelector TextTrackInfo,
// shrunk and renamed): one track of a group with its renderer support.
package s;

public final class TextTrackInfo {
    public final int rendererIndex;
    public final c.TrackGroup trackGroup;
    public final int trackIndex;
    public final TrackSelectionParameters parameters;
    public final int formatSupport;
    public final String text;
    public final String otherText;

    public TextTrackInfo(int rendererIndex, c.TrackGroup trackGroup, int trackIndex, TrackSelectionParameters parameters, int formatSupport,
            String text, String otherText) {
        this.rendererIndex = rendererIndex;
        this.trackGroup = trackGroup;
        this.trackIndex = trackIndex;
        this.parameters = parameters;
        this.formatSupport = formatSupport;
        this.text = text;
        this.otherText = otherText;
    }
}
