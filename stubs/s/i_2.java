// Stand-in for a piece of the outside media library (Media3's TrackSelectionParameters.Builder,
// shrunk and renamed).
package s;

import java.util.HashSet;
import java.util.Set;

public final class i_2 {
    public final Set<Integer> disabledTrackTypes = new HashSet<>();
    public Object override;

    /** Starts from the parameters, if any. */
    public i_2(j_2 parameters) {
        if (parameters != null) {
            a(parameters);
        }
    }

    /** Takes all of the parameters. */
    public i_2 a(j_2 parameters) {
        disabledTrackTypes.clear();
        disabledTrackTypes.addAll(parameters.disabledTrackTypes);
        override = parameters.override;
        return this;
    }

    /** Disables a track type. */
    public i_2 b(Integer trackType) {
        disabledTrackTypes.add(trackType);
        return this;
    }

    public i_2 c(Object override) {
        this.override = override;
        return this;
    }
}
