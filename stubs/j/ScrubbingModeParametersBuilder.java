// Stand-in for a piece of the outside media library (Media3's ScrubbingModeParameters.Builder,
// shrunk and renamed).
package j;

import com.google.common.collect.ImmutableSet;

import java.util.Collections;

public final class ScrubbingModeParametersBuilder {
    /** Disabled track types. */
    public ImmutableSet a = ImmutableSet.copyOf(Collections.EMPTY_SET);
    /** Seek tolerances before and after, as fractions. */
    public Double b;
    public Double c;
    public boolean e;
    public boolean f;
}
