// Stand-in for a piece of the outside media library (Media3's ScrubbingModeParameters, shrunk and
// renamed).
package j;

import com.google.common.collect.ImmutableSet;

import java.util.Objects;

public final class ScrubbingModeParameters {
    public final ImmutableSet a;
    public final Double b;
    public final Double c;
    public final boolean e;
    public final boolean f;

    public ScrubbingModeParameters(ScrubbingModeParametersBuilder builder) {
        a = builder.a;
        b = builder.b;
        c = builder.c;
        e = builder.e;
        f = builder.f;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScrubbingModeParameters)) {
            return false;
        }
        ScrubbingModeParameters other = (ScrubbingModeParameters) o;
        return a.equals(other.a) && Objects.equals(b, other.b) && Objects.equals(c, other.c) && e == other.e && f == other.f;
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c, e, f);
    }
}
