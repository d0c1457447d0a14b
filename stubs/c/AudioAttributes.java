// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): AudioAttributes,
// by usage.
package c;

public final class AudioAttributes {
    public final int a;

    public AudioAttributes(int usage) {
        a = usage;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioAttributes && ((AudioAttributes) o).a == a;
    }

    @Override
    public int hashCode() {
        return a;
    }
}
