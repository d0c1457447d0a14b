// Stand-in for a piece of the outside media library (Media3's MediaPeriodId, shrunk and renamed).
// Not an ad: b, c, e are -1.
package q;

import java.util.Objects;

public final class PeriodId {
    public final Object a;
    /** Ad group, ad in the group, window sequence number, next ad group. */
    public final int b;
    public final int c;
    public final long d;
    public final int e;

    public PeriodId(Object periodUid) {
        a = periodUid;
        b = -1;
        c = -1;
        d = -1;
        e = -1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PeriodId)) {
            return false;
        }
        PeriodId other = (PeriodId) o;
        return a.equals(other.a) && b == other.b && c == other.c && d == other.d && e == other.e;
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c, d, e);
    }
}
