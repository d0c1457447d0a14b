// Stand-in for a piece of the outside media library (Guava, shrunk and renamed): ImmutableList.
package j1;

import java.util.Collection;
import java.util.RandomAccess;

public abstract class g0_2 extends p_2 implements RandomAccess {
    public static final e0_2 b = new e0_2();

    /** A list of one element. */
    public static v0_2 n(Object element) {
        return new v0_2(new Object[] {element});
    }

    /** A copy of the collection. */
    public static g0_2 j(Collection items) {
        return items.isEmpty() ? v0_2.h : new v0_2(items.toArray());
    }

    public static d0_2 i() {
        return new d0_2();
    }
}
