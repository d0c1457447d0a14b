// Stand-in for a piece of the outside media library (Media3's ListenerSet.ListenerHolder, shrunk
// and renamed).
package f;

import java.util.function.Consumer;

public final class ListenerHolder {
    public final Object listener;
    /** The flags of the events since the last round. */
    public FlagSetBuilder flagsBuilder = new FlagSetBuilder();
    /** Whether an event came since the last round. */
    public boolean needsIterationFinishedEvent;
    /** Released: gets no more events. */
    public boolean released;

    public ListenerHolder(Object listener) {
        this.listener = listener;
    }

    public void invoke(int eventFlag, Consumer event) {
        if (!released) {
            if (eventFlag != -1) {
                flagsBuilder.add(eventFlag);
            }
            needsIterationFinishedEvent = true;
            event.accept(listener);
        }
    }
}
