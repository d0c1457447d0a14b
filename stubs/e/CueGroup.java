// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): CueGroup;
// EMPTY_TIME_ZERO is the empty group at time zero.
package e;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;

public final class CueGroup {
    public static final ImmutableCollection EMPTY_TIME_ZERO = ImmutableList.of();
}
