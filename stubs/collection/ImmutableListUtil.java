// Stand-in for a piece of the outside media library: an immutable list.
package collection;

import java.util.AbstractList;
import java.util.RandomAccess;

public class ImmutableListUtil extends AbstractList<Object> implements RandomAccess {
    private final Object[] items;

    public ImmutableListUtil(Object... items) {
        this.items = items.clone();
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
