// Stand-in for a piece of the outside media library (Media3's track selector, shrunk and renamed):
// keeps its parameters.
package s;

public final class TrackSelector {
    public TrackSelectionParameters parameters = new TrackSelectionParameters(new TrackSelectionParametersBuilder(null));

    public void setParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters;
    }
}
