// Stand-in for a piece of the outside media library (Media3's track selector, shrunk and renamed):
// keeps its parameters.
package s;

public final class TrackSelector {
    public TrackSelectionParameters e = new TrackSelectionParameters(new TrackSelectionParametersBuilder(null));

    /** setParameters */
    public void k(TrackSelectionParameters parameters) {
        e = parameters;
    }
}
