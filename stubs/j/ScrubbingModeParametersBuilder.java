// Stand-in for a piece of the outside media library (Media3's ScrubbingModeParameters.Builder,
// shrunk and renamed).
package j;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;

public final class ScrubbingModeParametersBuilder {
    /** Disabled track types. */
    public ImmutableSet disabledTrackTypes = ImmutableSet.copyOf(Collections.EMPTY_SET);
    /** Seek tolerances before and after, as fractions. */
    public Double fractionalSeekToleranceBefore;
    public Double fractionalSeekToleranceAfter;
    public boolean e;
    public boolean f;
}
