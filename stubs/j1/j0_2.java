// Stand-in for a piece of the outside media library (Guava, shrunk and renamed): the hash-backed
// ImmutableSet.
package j1;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class j0_2 extends b0_2 {
    private final Set<Object> items;

    private j0_2(Set<Object> items) {
        this.items = items;
    }

    /** A copy of the collection, in its iteration order. */
    public static j0_2 j(Collection items) {
        Set<Object> copy = new LinkedHashSet<>();
        for (Object item : items) {
            copy.add(Objects.requireNonNull(item));
        }
        return new j0_2(Collections.unmodifiableSet(copy));
    }

    @Override
    public Iterator<Object> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
