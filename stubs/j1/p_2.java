// Stand-in for a piece of the outside media library (Guava, shrunk and renamed): the immutable
// collection base of its lists.
package j1;

import java.util.AbstractList;

public abstract class p_2 extends AbstractList<Object> {
}
