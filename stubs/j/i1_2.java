// Stand-in for a piece of the outside media library (Media3's ScrubbingModeParameters.Builder,
// shrunk and renamed).
package j;

import java.util.Collections;

public final class i1_2 {
    /** Disabled track types. */
    public j1.b0_2 a = j1.j0_2.j(Collections.EMPTY_SET);
    /** Seek tolerances before and after, as fractions. */
    public Double b;
    public Double c;
    public boolean e;
    public boolean f;
}
