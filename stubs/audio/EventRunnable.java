// Stand-in for a piece of the outside media library: one posted audio renderer event.
package audio;

public final class EventRunnable implements Runnable {
    public final EventDispatcher dispatcher;
    public final Object value;
    public final int kind;

    public EventRunnable(EventDispatcher dispatcher, Object value, int kind) {
        this.dispatcher = dispatcher;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (dispatcher.listener != null) {
            dispatcher.listener.accept(value);
        }
    }
}
