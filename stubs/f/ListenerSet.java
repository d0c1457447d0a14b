// Stand-in for a piece of the outside media library (Media3's ListenerSet, shrunk and renamed).
package f;

import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public final class ListenerSet {
    /** The thread of the listeners' looper. */
    public final Thread looperThread;
    /** Whether use from another thread is an error. */
    public boolean throwsWhenUsingWrongThread = true;
    public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet();
    /** Called for a listener after each event round: none in this stand-in. */
    public IterationFinishedEvent iterationFinishedEvent;
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();
    private boolean flushing;
    private boolean released;

    public ListenerSet(Looper looper) {
        looperThread = looper.getThread();
    }

    public void add(Object listener) {
        if (!released) {
            listeners.add(new ListenerHolder(Objects.requireNonNull(listener)));
        }
    }

    /** queueEvent: each current listener gets it at the next flush. */
    public void queueEvent(int eventFlag, Consumer event) {
        for (Object holder : listeners) {
            queued.add(() -> ((ListenerHolder) holder).invoke(eventFlag, event));
        }
    }

    /** flushEvents; a flush from inside a listener leaves the new events to the running one. */
    public void flushEvents() {
        if (flushing) {
            return;
        }
        flushing = true;
        try {
            while (!queued.isEmpty()) {
                queued.removeFirst().run();
            }
        } finally {
            flushing = false;
        }
    }

    public void sendEvent(int eventFlag, Consumer event) {
        queueEvent(eventFlag, event);
        flushEvents();
    }

    public void release() {
        for (Object holder : listeners) {
            ((ListenerHolder) holder).released = true;
        }
        listeners.clear();
        released = true;
    }
}
