// Stand-in for a piece of the outside media library (Guava, shrunk and renamed):
// ImmutableMap.Builder.
package e1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Objects;

public final class f0_2 {
    private final ArrayList<Object[]> entries;

    public f0_2(int expectedSize) {
        entries = new ArrayList<>(expectedSize);
    }

    public f0_2 d(Object key, Object value) {
        entries.add(new Object[] {Objects.requireNonNull(key), Objects.requireNonNull(value)});
        return this;
    }

    /** Builds the map; a repeated key either throws or keeps its last value. */
    public j1.a1_2 a(boolean throwIfDuplicateKeys) {
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        for (Object[] entry : entries) {
            if (map.put(entry[0], entry[1]) != null && throwIfDuplicateKeys) {
                throw new IllegalArgumentException("key given twice: " + entry[0]);
            }
        }
        return new j1.a1_2(map);
    }
}
