// Stand-in for a piece of the outside media library (Media3's ListenerSet.IterationFinishedEvent,
// shrunk and renamed).
package f;

import java.util.BitSet;

public interface IterationFinishedEvent {
    void c(Object listener, BitSet eventFlags);
}
