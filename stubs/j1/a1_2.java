// Stand-in for a piece of the outside media library (Guava, shrunk and renamed): ImmutableMap.
package j1;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class a1_2 extends AbstractMap<Object, Object> {
    public static final a1_2 j = new a1_2(new LinkedHashMap<>());

    private final Map<Object, Object> map;

    public a1_2(Map<Object, Object> map) {
        this.map = Collections.unmodifiableMap(map);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public Set<Entry<Object, Object>> entrySet() {
        return map.entrySet();
    }
}
