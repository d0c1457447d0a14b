// Stand-in for a piece of the outside media library (Media3's TrackSelectionParameters, shrunk and
// renamed): the disabled track types and an override.
package s;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class TrackSelectionParameters {
    public final Set<Integer> disabledTrackTypes;
    public final Object override;

    public TrackSelectionParameters(TrackSelectionParametersBuilder builder) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
        override = builder.override;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackSelectionParameters && ((TrackSelectionParameters) o).disabledTrackTypes.equals(disabledTrackTypes)
                && Objects.equals(((TrackSelectionParameters) o).override, override);
    }

    @Override
    public int hashCode() {
        return Objects.hash(disabledTrackTypes, override);
    }
}
