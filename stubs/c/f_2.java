// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): AudioAttributes,
// by usage.
package c;

public final class f_2 {
    public final int a;

    public f_2(int usage) {
        a = usage;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof f_2 && ((f_2) o).a == a;
    }

    @Override
    public int hashCode() {
        return a;
    }
}
