// Stand-in for a piece of the outside media library (Media3's ListenerSet, shrunk and renamed).
package f;

import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Consumer;

public final class ListenerSet {
    /** The thread of the listeners' looper. */
    public final Thread a;
    /** Whether use from another thread is an error. */
    public boolean i = true;
    public final CopyOnWriteArraySet d_3 = new CopyOnWriteArraySet();
    /** Called for a listener after each event round: none in this stand-in. */
    public IterationFinishedEvent c;
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();
    private boolean flushing;
    private boolean released;

    public ListenerSet(Looper looper) {
        a = looper.getThread();
    }

    /** add */
    public void a(Object listener) {
        if (!released) {
            d_3.add(new ListenerHolder(Objects.requireNonNull(listener)));
        }
    }

    /** queueEvent: each current listener gets it at the next flush. */
    public void c(int eventFlag, Consumer event) {
        for (Object holder : d_3) {
            queued.add(() -> ((ListenerHolder) holder).invoke(eventFlag, event));
        }
    }

    /** flushEvents; a flush from inside a listener leaves the new events to the running one. */
    public void b() {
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

    /** sendEvent */
    public void e(int eventFlag, Consumer event) {
        c(eventFlag, event);
        b();
    }

    /** release */
    public void d() {
        for (Object holder : d_3) {
            ((ListenerHolder) holder).d = true;
        }
        d_3.clear();
        released = true;
    }
}
