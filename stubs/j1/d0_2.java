// Stand-in for a piece of the outside media library (Guava, shrunk and renamed):
// ImmutableList.Builder.
package j1;

import java.util.ArrayList;
import java.util.Objects;

public final class d0_2 {
    private final ArrayList<Object> items = new ArrayList<>();

    public d0_2 b(Object item) {
        items.add(Objects.requireNonNull(item));
        return this;
    }

    public v0_2 f() {
        return items.isEmpty() ? v0_2.h : new v0_2(items.toArray());
    }
}
