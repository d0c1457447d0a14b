// Stand-in for a piece of the outside media library (Guava, shrunk and renamed): Iterables.
package j1;

import java.util.List;
import java.util.NoSuchElementException;

public final class q_2 {
    /** The last element of a list. */
    public static Object g(List list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException();
        }
        return list.get(list.size() - 1);
    }
}
