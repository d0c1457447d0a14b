// Stand-in for a piece of the outside media library: the player's listeners, with the value that
// updates posted to its handler's thread deliver.
package app.util;

import java.util.concurrent.CopyOnWriteArraySet;

import util.ValueHolder;

public final class ListenerQueue extends ValueHolder {
    public final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();

    public ListenerQueue(HandlerWrapper handler, Object value) {
        super(handler, value);
    }

    public boolean post(Runnable runnable) {
        return ((HandlerWrapper) handler).post(runnable);
    }

    public void setValue(int value) {
        lastValue = value;
    }
}
