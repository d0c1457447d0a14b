// Stand-in for a piece of the outside media library (Guava, shrunk and renamed): the array-backed
// ImmutableList.
package j1;

import java.util.Objects;

public final class v0_2 extends g0_2 {
    public static final v0_2 h = new v0_2(new Object[0]);

    public final Object[] items;
    public final int g;

    v0_2(Object[] items) {
        for (Object item : items) {
            Objects.requireNonNull(item);
        }
        this.items = items;
        this.g = items.length;
    }

    @Override
    public Object get(int index) {
        Objects.checkIndex(index, g);
        return items[index];
    }

    @Override
    public int size() {
        return g;
    }
}
