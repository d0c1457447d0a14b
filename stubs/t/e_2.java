// Stand-in for a piece of the outside media library (shrunk and renamed): the bandwidth meter's
// event dispatcher; b holds c_2 entries.
package t;

import java.util.concurrent.CopyOnWriteArrayList;

public final class e_2 {
    public final CopyOnWriteArrayList b = new CopyOnWriteArrayList();
}
