// Stand-in for a piece of the outside media library (Media3's SeekParameters, shrunk and renamed):
// how far before and after a target a seek may land.
package j;

public final class k1_2 {
    /** Previous sync frame. */
    public static final k1_2 c = new k1_2(Long.MAX_VALUE, 0);
    /** Default: exact. */
    public static final k1_2 e = new k1_2(0, 0);

    public final long a;
    public final long b;

    public k1_2(long toleranceBeforeUs, long toleranceAfterUs) {
        a = toleranceBeforeUs;
        b = toleranceAfterUs;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof k1_2 && ((k1_2) o).a == a && ((k1_2) o).b == b;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(a) * 31 + Long.hashCode(b);
    }
}
