// Stand-in for a piece of the outside media library (Media3's ListenerSet.ListenerHolder, shrunk
// and renamed).
package f;

import java.util.function.Consumer;

public final class ListenerHolder {
    public final Object a;
    /** The flags of the events since the last round. */
    public FlagSetBuilder b = new FlagSetBuilder();
    /** Whether an event came since the last round. */
    public boolean c;
    /** Released: gets no more events. */
    public boolean d;

    public ListenerHolder(Object listener) {
        a = listener;
    }

    public void invoke(int eventFlag, Consumer event) {
        if (!d) {
            if (eventFlag != -1) {
                b.add(eventFlag);
            }
            c = true;
            event.accept(a);
        }
    }
}
