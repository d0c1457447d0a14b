// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): AudioAttributes,
// by usage.
package c;

public final class AudioAttributes {
    public final int usage;

    public AudioAttributes(int usage) {
        this.usage = usage;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioAttributes && ((AudioAttributes) o).usage == usage;
    }

    @Override
    public int hashCode() {
        return usage;
    }
}
