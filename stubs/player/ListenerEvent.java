// Stand-in for a piece of the outside media library: an event given to each player listener.
package player;

import app.util.ListenerQueue;

public interface ListenerEvent {
    void invoke(Object listener);

    static void notifyListeners(ListenerQueue queue, ListenerEvent event) {
        for (Object listener : queue.listeners) {
            event.invoke(listener);
        }
    }
}
