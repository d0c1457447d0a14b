// Stand-in for a piece of the outside media library (Guava, shrunk and renamed): ImmutableSet.
package j1;

import java.util.AbstractSet;
import java.util.Iterator;

public abstract class b0_2 extends AbstractSet<Object> {
    public Iterator<Object> g_4() {
        return iterator();
    }
}
