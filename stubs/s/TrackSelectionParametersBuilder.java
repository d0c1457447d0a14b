// Stand-in for a piece of the outside media library (Media3's TrackSelectionParameters.Builder,
// shrunk and renamed).
package s;

import java.util.HashSet;
import java.util.Set;

public final class TrackSelectionParametersBuilder {
    public final Set<Integer> disabledTrackTypes = new HashSet<>();
    public Object override;

    /** Starts from the parameters, if any. */
    public TrackSelectionParametersBuilder(TrackSelectionParameters parameters) {
        if (parameters != null) {
            set(parameters);
        }
    }

    /** Takes all of the parameters. */
    public TrackSelectionParametersBuilder set(TrackSelectionParameters parameters) {
        disabledTrackTypes.clear();
        disabledTrackTypes.addAll(parameters.disabledTrackTypes);
        override = parameters.override;
        return this;
    }

    /** Disables a track type. */
    public TrackSelectionParametersBuilder disableTrackType(Integer trackType) {
        disabledTrackTypes.add(trackType);
        return this;
    }

    public TrackSelectionParametersBuilder setOverride(Object override) {
        this.override = override;
        return this;
    }
}
