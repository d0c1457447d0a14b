// Stand-in for a piece of the outside media library (Media3's ScrubbingModeParameters, shrunk and
// renamed).
package j;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;

/**
 * Copies five values from the builder; two instances are equal only when all five match, and
 * Objects.equals lets either tolerance be null.
 */
public final class ScrubbingModeParameters {
    public final ImmutableSet disabledTrackTypes;
    public final Double fractionalSeekToleranceBefore;
    public final Double fractionalSeekToleranceAfter;
    public final boolean e;
    public final boolean f;

    public ScrubbingModeParameters(ScrubbingModeParametersBuilder builder) {
        disabledTrackTypes = builder.disabledTrackTypes;
        fractionalSeekToleranceBefore = builder.fractionalSeekToleranceBefore;
        fractionalSeekToleranceAfter = builder.fractionalSeekToleranceAfter;
        e = builder.e;
        f = builder.f;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScrubbingModeParameters)) {
            return false;
        }
        ScrubbingModeParameters other = (ScrubbingModeParameters) o;
        return disabledTrackTypes.equals(other.disabledTrackTypes) && Objects.equals(fractionalSeekToleranceBefore, other.fractionalSeekToleranceBefore) && Objects.equals(fractionalSeekToleranceAfter, other.fractionalSeekToleranceAfter) && e == other.e && f == other.f;
    }

    @Override
    public int hashCode() {
        return Objects.hash(disabledTrackTypes, fractionalSeekToleranceBefore, fractionalSeekToleranceAfter, e, f);
    }
}
